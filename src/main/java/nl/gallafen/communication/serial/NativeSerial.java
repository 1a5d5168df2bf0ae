/*
 * JNI wrapper around a native serial library. The static initializer decides once whether the
 * native library can be used. openPort obtains an opaque handle from the native open call, and
 * each instance method passes that handle to a native function and turns its status code into an
 * exception. Callers should check isNativeAvailable before openPort, because a native method that
 * was never linked throws UnsatisfiedLinkError.
 */
package nl.gallafen.communication.serial;

import app.io.StreamException;
import app.util.Platform;

import java.io.EOFException;
import java.io.IOException;

/**
 * Native serial port wrapper that accesses the native library using JNI calls.
 */
public final class NativeSerial {
	private static final boolean nativeAvailable;

	static {
		Platform platform = Platform.current();
		Platform.OsType osType = platform.getOsType();
		// Windows and Linux qualify, and macOS qualifies only when the platform reports serial
		// capability. The && below means the library is loaded only if this check passes.
		boolean available = osType.isWindows() || osType.isLinux() || (osType.isMac() && platform.getSerialSupport().isSerialCapable());
		nativeAvailable = available && Platform.loadLibrary("serial");
	}

	/**
	 * Opaque native handle, kept for the life of the object and passed to every native call.
	 */
	private final long handle;
	private final String portName;

	private NativeSerial(String portName, long handle) {
		this.portName = portName;
		this.handle = handle;
	}

	public static NativeSerial openPort(String portName) throws IOException {
		// Native open status codes: -1 means the port is in use, -2 means not found, and any other
		// value is kept as the handle.
		long handle = open(portName);

		if (handle == -1) {
			throw new IOException("Port '" + portName + "' in use");
		} else if (handle == -2) {
			throw new IOException("Port '" + portName + "' not found");
		} else {
			return new NativeSerial(portName, handle);
		}
	}

	public static boolean isNativeAvailable() {
		return nativeAvailable;
	}

	static native long open(String portName);

	/**
	 * A negative count from the native side means failure.
	 */
	public int bytesAvailable() throws StreamException {
		int size = available(handle);
		if (size < 0) {
			throw new StreamException("Cannot read available bytes in buffer");
		}
		return size;
	}

	/**
	 * Returns the number of bytes read, which may be 0; a negative result becomes EOFException.
	 */
	public int read2(byte[] buf, int offset, int len) throws EOFException {
		int size = read(handle, buf, offset, len);
		if (size < 0) {
			throw new EOFException();
		}
		return size;
	}

	public void applyBaudRate(BaudRate rate) throws IOException {
		// Baud rate and parameter calls report success as 0 and any other value as failure,
		// whereas the DTR and RTS calls treat only negative results as failure.
		int ret = setBaudrate(handle, rate.getCode());
		if (ret != 0) {
			throw new IOException("Could not set baudrate");
		}
	}

	public void applyParams(DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException {
		int ret = setParams(handle, dataBits.getCode(), stopBits.getCode(), parity.getCode(), flowControl.getCode());
		if (ret != 0) {
			throw new IOException("Could not set parameters");
		}
	}

	public void applyDtr(boolean level) throws IOException {
		int ret = setDtr(handle, level);
		if (ret < 0) {
			throw new IOException("DTR status could not be set");
		}
	}

	native int available(long handle);

	public int write2(byte[] buf, int offset, int len) throws EOFException {
		int size = write(handle, buf, offset, len);
		if (size < 0) {
			throw new EOFException();
		}
		return size;
	}

	public void closePort() throws StreamException {
		int ret = close(handle);
		if (ret != 0) {
			throw new StreamException("Could not close serial port");
		}
	}

	public void applyRts(boolean level) throws IOException {
		int ret = setRts(handle, level);
		if (ret < 0) {
			throw new IOException("RTS status could not be set");
		}
	}

	public void flush() throws StreamException {
		int ret = drain(handle);

		if (ret != 0) {
			throw new StreamException("Could not flush port");
		}
	}

	native int close(long handle);

	native int drain(long handle);

	native int read(long handle, byte[] buf, int offset, int len);

	native int setBaudrate(long handle, int baudrate);

	native int setDtr(long handle, boolean level);

	native int setParams(long handle, int dataBits, int stopBits, int parity, int flowControl);

	native int setRts(long handle, boolean level);

	native int write(long handle, byte[] buf, int offset, int len);
}
