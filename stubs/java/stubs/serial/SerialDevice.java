package stubs.serial;

import java.io.IOException;

/**
 * Stand-in for a serial device (command station, feedback module, ...) behind the network
 * serial server of {@link SerialServer}: one instance per opened port. Driver tests implement it
 * to answer what the driver sends.
 */
public interface SerialDevice {

	/**
	 * The line settings the driver configured (CONNECT): baud rate, data bits, stop bits (1, 2,
	 * 3 = 1.5), parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and FlowControl code.
	 */
	default void configured(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
	}

	/**
	 * Bytes the driver wrote to the port; answers go back through line.
	 */
	void received(byte[] data, Line line) throws IOException;

	/**
	 * The port was closed by the driver or the server.
	 */
	default void closed() {
	}

	/**
	 * The device's end of the serial line.
	 */
	interface Line {
		/**
		 * Sends bytes to the driver (a DATA frame).
		 */
		void send(byte[] data) throws IOException;

		/**
		 * Closes the port from the device's side (a CLOSE frame).
		 */
		void hangUp() throws IOException;
	}
}
