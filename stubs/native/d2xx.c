/*
 * Stand-in for FTDI's d2xx library behind nl.gallafen.ftdi.usb.D2XX (JNI "d2xx"); no FTDI
 * hardware is at hand. It lists no device unless the system property d2xx.devices names some:
 * "SERIAL=/dev/path[,SERIAL2=/dev/path2]". Each such device is a tty (a pty in tests) driven
 * through termios like an FTDI converter. Failures return negated FtdiStatus codes
 * (1 INVALID_HANDLE, 2 DEVICE_NOT_FOUND, 3 DEVICE_NOT_OPENED, 4 IO_ERROR, 6 INVALID_PARAMETER,
 * 7 INVALID_BAUD_RATE).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define JNI(name) Java_nl_gallafen_ftdi_usb_D2XX_##name
#define MAX_DEVICES 16

static struct { char serial[64]; char path[256]; int fd; } devices[MAX_DEVICES];
static int deviceCount;

/* Reads d2xx.devices into the table, keeping the descriptors of devices still open. */
static void loadDevices(JNIEnv *env) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "d2xx.devices"));
	char list[1024] = "";
	if (value != NULL) {
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(list, sizeof list, "%s", text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	int count = 0;
	char *save = NULL;
	for (char *item = strtok_r(list, ", ", &save); item != NULL && count < MAX_DEVICES; item = strtok_r(NULL, ", ", &save)) {
		char *eq = strchr(item, '=');
		if (eq == NULL) continue;
		*eq = 0;
		int fd = -1;
		for (int i = 0; i < deviceCount; i++)
			if (strcmp(devices[i].serial, item) == 0 && strcmp(devices[i].path, eq + 1) == 0) fd = devices[i].fd;
		snprintf(devices[count].serial, sizeof devices[count].serial, "%s", item);
		snprintf(devices[count].path, sizeof devices[count].path, "%s", eq + 1);
		devices[count++].fd = fd;
	}
	deviceCount = count;
}

JNIEXPORT jobjectArray JNICALL JNI(createDeviceInfoList)(JNIEnv *env, jobject obj) {
	loadDevices(env);
	jclass info = (*env)->FindClass(env, "nl/gallafen/ftdi/usb/DeviceInfo");
	jmethodID init = (*env)->GetMethodID(env, info, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
	jobjectArray list = (*env)->NewObjectArray(env, deviceCount, info, NULL);
	for (int i = 0; i < deviceCount; i++) {
		jobject item = (*env)->NewObject(env, info, init, devices[i].fd >= 0 ? 1 : 0, 0x1000 + i,
				(*env)->NewStringUTF(env, devices[i].serial), (*env)->NewStringUTF(env, "FTDI stand-in"));
		(*env)->SetObjectArrayElement(env, list, i, item);
	}
	return list;
}

JNIEXPORT jlong JNICALL JNI(open)(JNIEnv *env, jobject obj, jstring serial) {
	const char *name = (*env)->GetStringUTFChars(env, serial, NULL);
	int index = -1;
	for (int i = 0; i < deviceCount; i++)
		if (strcmp(devices[i].serial, name) == 0) index = i;
	(*env)->ReleaseStringUTFChars(env, serial, name);
	if (index < 0) return -2;
	if (devices[index].fd >= 0) return -3;
	int fd = open(devices[index].path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0) return -3;
	if (flock(fd, LOCK_EX | LOCK_NB) != 0) {
		close(fd);
		return -3;
	}
	struct termios tio;
	if (tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		tio.c_cflag |= CLOCAL | CREAD;
		tcsetattr(fd, TCSANOW, &tio);
	}
	devices[index].fd = fd;
	return fd;
}

/* Version 2.12.0 in the BCD form FtdiDevice decodes. */
JNIEXPORT jint JNICALL JNI(getLibraryVersion)(JNIEnv *env, jobject obj) { return 0x021200; }
JNIEXPORT jint JNICALL JNI(getDriverVersion)(JNIEnv *env, jobject obj, jlong h) { return 0x021200; }
/* Converters in this stand-in get no COM port number. */
JNIEXPORT jint JNICALL JNI(getComPortNumber)(JNIEnv *env, jobject obj, jlong h) { return 0; }
JNIEXPORT jint JNICALL JNI(setVIDPID)(JNIEnv *env, jobject obj, jint vid, jint pid) { return 0; }
/* Event/error characters, latency, timeouts and USB transfer sizes have no tty counterpart. */
JNIEXPORT jint JNICALL JNI(setChars)(JNIEnv *env, jobject obj, jlong h, jbyte a, jboolean b, jbyte c, jboolean d) { return 0; }
JNIEXPORT jint JNICALL JNI(setLatencyTimer)(JNIEnv *env, jobject obj, jlong h, jint ms) { return 0; }
JNIEXPORT jint JNICALL JNI(setTimeouts)(JNIEnv *env, jobject obj, jlong h, jint r, jint w) { return 0; }
JNIEXPORT jint JNICALL JNI(setUSBParameters)(JNIEnv *env, jobject obj, jlong h, jint in, jint out) { return 0; }

static int update(int fd, struct termios *tio) {
	return tcsetattr(fd, TCSANOW, tio) == 0 ? 0 : -4;
}

JNIEXPORT jint JNICALL JNI(setBaudrate)(JNIEnv *env, jobject obj, jlong h, jint rate) {
	static const struct { int rate; speed_t speed; } speeds[] = { {300, B300}, {600, B600}, {1200, B1200},
		{2400, B2400}, {4800, B4800}, {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600},
		{115200, B115200}, {230400, B230400}, {460800, B460800}, {500000, B500000}, {921600, B921600},
		{1000000, B1000000} };
	struct termios tio;
	if (tcgetattr((int) h, &tio) != 0) return -1;
	for (unsigned i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
		if (speeds[i].rate == rate) {
			cfsetispeed(&tio, speeds[i].speed);
			cfsetospeed(&tio, speeds[i].speed);
			return update((int) h, &tio);
		}
	}
	return -7;
}

/* bits 7 or 8; stop 0 (one) or 2 (two); parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
JNIEXPORT jint JNICALL JNI(setDataCharacteristics)(JNIEnv *env, jobject obj, jlong h, jint bits, jint stop, jint parity) {
	struct termios tio;
	if (tcgetattr((int) h, &tio) != 0) return -1;
	tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR);
	tio.c_cflag |= bits == 7 ? CS7 : bits == 6 ? CS6 : bits == 5 ? CS5 : CS8;
	if (stop == 2) tio.c_cflag |= CSTOPB;
	if (parity != 0) tio.c_cflag |= PARENB;
	if (parity == 1 || parity == 3) tio.c_cflag |= PARODD;
	if (parity == 3 || parity == 4) tio.c_cflag |= CMSPAR;
	return update((int) h, &tio);
}

/* 0x100 RTS/CTS, 0x400 XON/XOFF, 0 none. */
JNIEXPORT jint JNICALL JNI(setFlowControl)(JNIEnv *env, jobject obj, jlong h, jint flow) {
	struct termios tio;
	if (tcgetattr((int) h, &tio) != 0) return -1;
	tio.c_cflag &= ~CRTSCTS;
	tio.c_iflag &= ~(IXON | IXOFF);
	if (flow & 0x100) tio.c_cflag |= CRTSCTS;
	if (flow & 0x400) tio.c_iflag |= IXON | IXOFF;
	return update((int) h, &tio);
}

/* A tty without modem lines (a pty) has nothing to set, and reads as CTS and DSR raised. */
JNIEXPORT jint JNICALL JNI(setRTS)(JNIEnv *env, jobject obj, jlong h, jboolean rts) {
	int line = TIOCM_RTS;
	if (ioctl((int) h, rts ? TIOCMBIS : TIOCMBIC, &line) == 0) return 0;
	return (errno == ENOTTY || errno == EINVAL) ? 0 : -4;
}

JNIEXPORT jint JNICALL JNI(getModemStatus)(JNIEnv *env, jobject obj, jlong h) {
	int lines = 0;
	if (ioctl((int) h, TIOCMGET, &lines) != 0) return (errno == ENOTTY || errno == EINVAL) ? 0x30 : -4;
	return ((lines & TIOCM_CTS) ? 0x10 : 0) | ((lines & TIOCM_DSR) ? 0x20 : 0) | ((lines & TIOCM_RI) ? 0x40 : 0) | ((lines & TIOCM_CD) ? 0x80 : 0);
}

JNIEXPORT jint JNICALL JNI(getQueueStatus)(JNIEnv *env, jobject obj, jlong h) {
	int count = 0;
	return ioctl((int) h, FIONREAD, &count) == 0 ? count : -4;
}

/* flags: 1 receive, 2 transmit. */
JNIEXPORT jint JNICALL JNI(purge)(JNIEnv *env, jobject obj, jlong h, jint flags) {
	int queue = (flags & 3) == 3 ? TCIOFLUSH : (flags & 1) ? TCIFLUSH : TCOFLUSH;
	return tcflush((int) h, queue) == 0 ? 0 : -4;
}

JNIEXPORT jint JNICALL JNI(read)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint start, jint len) {
	if (len <= 0) return 0;
	jbyte *buf = malloc(len);
	if (buf == NULL) return -5;
	ssize_t n = read((int) h, buf, len);
	if (n > 0) (*env)->SetByteArrayRegion(env, data, start, (jsize) n, buf);
	free(buf);
	if (n < 0) return errno == EAGAIN ? 0 : -4;
	return (jint) n;
}

JNIEXPORT jint JNICALL JNI(write)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint start, jint len) {
	if (len <= 0) return 0;
	jbyte *buf = malloc(len);
	if (buf == NULL) return -5;
	(*env)->GetByteArrayRegion(env, data, start, len, buf);
	ssize_t n = write((int) h, buf, len);
	free(buf);
	if (n < 0) return errno == EAGAIN ? 0 : -4;
	return (jint) n;
}

JNIEXPORT jint JNICALL JNI(close)(JNIEnv *env, jobject obj, jlong h) {
	for (int i = 0; i < deviceCount; i++)
		if (devices[i].fd == (int) h) devices[i].fd = -1;
	flock((int) h, LOCK_UN);
	return close((int) h) == 0 ? 0 : -1;
}
