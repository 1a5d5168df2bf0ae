/*
 * Pairs an output stream with a buffered reader for a protocol link, built from given streams, a
 * socket or a serial port. The socket and serial factories wrap output in a BufferedOutputStream
 * and read through a ThreadedStreamReader. Each factory returns a SimpleStreamPair.
 */
package app.control;

import app.io.BufferedStreamReader;
import app.io.ThreadedStreamReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import nl.gallafen.communication.serial.SerialConnection;

/**
 * Two streams that form a connection pair.
 */
public abstract class StreamPair {
	/**
	 * Adds no buffering; FileConnection passes an output it has already wrapped in a
	 * BufferedOutputStream.
	 */
	public static StreamPair create(final OutputStream output,
			final BufferedStreamReader input) {
		return new SimpleStreamPair(output, input);
	}
	public static StreamPair createForSocket(final Socket socket,
			final int outputBufferSize, final int inputBufferSize) throws IOException {
		// Writes are buffered with outputBufferSize. the socket reader receives both sizes.
		final BufferedOutputStream output = new BufferedOutputStream(
				socket.getOutputStream(), outputBufferSize);
		final ThreadedStreamReader input = new ThreadedStreamReader(socket.getInputStream(),
				outputBufferSize, inputBufferSize, "Socket input stream");
		return new SimpleStreamPair(output, input);
	}
	public static StreamPair createForSerial(final SerialConnection port,
			final int outputBufferSize, final int inputBufferSize) {
		final BufferedOutputStream output = new BufferedOutputStream(
				port.getOutputStream(), outputBufferSize);
		// As in the socket factory, the reader is given both buffer sizes.
		final ThreadedStreamReader input = new ThreadedStreamReader(port.getInputStream(),
				outputBufferSize, inputBufferSize, "Serial port input stream");
		return new SimpleStreamPair(output, input);
	}
	public abstract BufferedStreamReader getInput();
	public abstract OutputStream getOutput();
}
