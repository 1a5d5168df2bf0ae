package Serialio;

/**
 * Stand-in for the commercial Serial/IO library (Serialio.SerialPort), which no registry serves:
 * only the members that nl.gallafen.communication.serial.rs2322 calls. SerialPortLocal implements it
 * over the platform back-end (NativeSerial, JNI library "serial").
 */
public interface SerialPort {

	void setTimeoutRx(int millis);

	int rxReadyCount();

	int getByte();

	int getData(byte[] data, int start, int length);

	void putByte(byte value);

	void putData(byte[] data, int start, int length);

	void txDrain();

	int txBufCount();

	void close();
}
