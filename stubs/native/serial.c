/*
 * Stand-in for the JNI library "serial" behind nl.gallafen.communication.serial.NativeSerial
 * (the project has only the Java side): POSIX termios, for Linux on x86 and Arm.
 * Handles are file descriptors. open returns -1 (in use) or -2 (not found); the other calls
 * return 0 or a count on success and a negative value on failure, as NativeSerial expects.
 * read and write wait up to 100 ms and return 0 when nothing could be moved, so the Java
 * loops can see a close. A pty master is unlocked on open so its slave can be opened.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define JNI(name) Java_nl_gallafen_communication_serial_NativeSerial_##name

JNIEXPORT jlong JNICALL JNI(open)(JNIEnv *env, jclass cls, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (path == NULL) return -2;
	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (fd < 0) return (errno == EBUSY || errno == EACCES || errno == EPERM) ? -1 : -2;
	/* every open of /dev/ptmx is a new master: it is unlocked, not locked */
	if (ptsname(fd) != NULL) {
		unlockpt(fd);
	} else if (flock(fd, LOCK_EX | LOCK_NB) != 0) {
		close(fd);
		return -1;
	}
	struct termios tio;
	if (tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		tio.c_cflag |= CLOCAL | CREAD;
		tcsetattr(fd, TCSANOW, &tio);
	}
	return fd;
}

JNIEXPORT jint JNICALL JNI(available)(JNIEnv *env, jobject obj, jlong handle) {
	int count = 0;
	return ioctl((int) handle, FIONREAD, &count) == 0 ? count : -1;
}

static int waitFor(int fd, short events) {
	struct pollfd p = { fd, events, 0 };
	int rc = poll(&p, 1, 100);
	if (rc < 0) return errno == EINTR ? 0 : -1;
	if (rc > 0 && (p.revents & (POLLERR | POLLNVAL))) return -1;
	return rc;
}

JNIEXPORT jint JNICALL JNI(read)(JNIEnv *env, jobject obj, jlong handle, jbyteArray buf, jint offset, jint len) {
	int fd = (int) handle;
	if (len <= 0) return 0;
	int rc = waitFor(fd, POLLIN);
	if (rc <= 0) return rc;
	jbyte *data = malloc(len);
	if (data == NULL) return -1;
	ssize_t n = read(fd, data, len);
	if (n > 0) (*env)->SetByteArrayRegion(env, buf, offset, (jsize) n, data);
	free(data);
	if (n < 0) return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
	return n == 0 ? -1 : (jint) n;
}

JNIEXPORT jint JNICALL JNI(write)(JNIEnv *env, jobject obj, jlong handle, jbyteArray buf, jint offset, jint len) {
	int fd = (int) handle;
	if (len <= 0) return 0;
	int rc = waitFor(fd, POLLOUT);
	if (rc <= 0) return rc;
	jbyte *data = malloc(len);
	if (data == NULL) return -1;
	(*env)->GetByteArrayRegion(env, buf, offset, len, data);
	ssize_t n = write(fd, data, len);
	free(data);
	if (n < 0) return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
	return (jint) n;
}

static speed_t toSpeed(int rate) {
	switch (rate) {
	case 50: return B50; case 75: return B75; case 110: return B110; case 134: return B134;
	case 150: return B150; case 200: return B200; case 300: return B300; case 600: return B600;
	case 1200: return B1200; case 1800: return B1800; case 2400: return B2400; case 4800: return B4800;
	case 9600: return B9600; case 19200: return B19200; case 38400: return B38400;
	case 57600: return B57600; case 115200: return B115200; case 230400: return B230400;
#ifdef B460800
	case 460800: return B460800;
#endif
#ifdef B500000
	case 500000: return B500000;
#endif
#ifdef B921600
	case 921600: return B921600;
#endif
#ifdef B1000000
	case 1000000: return B1000000;
#endif
	default: return (speed_t) -1;
	}
}

JNIEXPORT jint JNICALL JNI(setBaudrate)(JNIEnv *env, jobject obj, jlong handle, jint rate) {
	struct termios tio;
	speed_t speed = toSpeed(rate);
	if (speed == (speed_t) -1 || tcgetattr((int) handle, &tio) != 0) return -1;
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	return tcsetattr((int) handle, TCSANOW, &tio) == 0 ? 0 : -1;
}

/* dataBits 5..8; stopBits 1, 2, 3 (= 1.5, sent as 2); parity 0 none, 1 odd, 2 even, 3 mark,
 * 4 space; flowControl bits 1/2 RTS/CTS in/out, 4/8 XON/XOFF in/out (FlowControl codes). */
JNIEXPORT jint JNICALL JNI(setParams)(JNIEnv *env, jobject obj, jlong handle, jint dataBits, jint stopBits, jint parity, jint flow) {
	struct termios tio;
	if (tcgetattr((int) handle, &tio) != 0) return -1;
	tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR | CRTSCTS);
	tio.c_cflag |= dataBits == 5 ? CS5 : dataBits == 6 ? CS6 : dataBits == 7 ? CS7 : CS8;
	if (stopBits >= 2) tio.c_cflag |= CSTOPB;
	if (parity != 0) tio.c_cflag |= PARENB;
	if (parity == 1 || parity == 3) tio.c_cflag |= PARODD;
	if (parity == 3 || parity == 4) tio.c_cflag |= CMSPAR;
	if (flow & 3) tio.c_cflag |= CRTSCTS;
	tio.c_iflag &= ~(IXON | IXOFF | IXANY);
	if (flow & 4) tio.c_iflag |= IXOFF;
	if (flow & 8) tio.c_iflag |= IXON;
	return tcsetattr((int) handle, TCSANOW, &tio) == 0 ? 0 : -1;
}

/* A device without modem lines (a pty) has nothing to set: that is not an error. */
static int setLine(int fd, int line, jboolean level) {
	if (ioctl(fd, level ? TIOCMBIS : TIOCMBIC, &line) == 0) return 0;
	return (errno == ENOTTY || errno == EINVAL) ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(setDtr)(JNIEnv *env, jobject obj, jlong handle, jboolean level) {
	return setLine((int) handle, TIOCM_DTR, level);
}

JNIEXPORT jint JNICALL JNI(setRts)(JNIEnv *env, jobject obj, jlong handle, jboolean level) {
	return setLine((int) handle, TIOCM_RTS, level);
}

JNIEXPORT jint JNICALL JNI(drain)(JNIEnv *env, jobject obj, jlong handle) {
	if (tcdrain((int) handle) == 0) return 0;
	return (errno == ENOTTY || errno == EINVAL) ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(close)(JNIEnv *env, jobject obj, jlong handle) {
	flock((int) handle, LOCK_UN);
	return close((int) handle) == 0 ? 0 : -1;
}
