/*
 * Runs a control link over a BinaryStream file, using one handle for both writing and reading.
 * openFile takes the name from getFileName and wraps the handle in a buffered FileOutput and an
 * AsyncFileInput. It then asks the response handler for a session on that pair, records the handle
 * and calls setActive. connect drops an active link before opening again, and shutdown closes the
 * file after the inherited shutdown, even when that throws. The handle field is read and written
 * under this object's lock.
 */
package app.control;

import app.io.BinaryStream;
import app.io.BufferedStreamReader;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public abstract class FileConnection extends BaseConnection {
	/**
	 * Handles asynchronous file input.
	 */
	final static class AsyncFileInput extends BufferedStreamReader {
		private final BinaryStream file;
		public AsyncFileInput(final BinaryStream file,
				final int inputBufferSize, final int syncMark) {
			super(inputBufferSize, syncMark, "Asynchronous File input stream");
			this.file = file;
		}
		/**
		 * Reads at most a whole buffer and returns whatever BinaryStream.read returns as the
		 * filled count.
		 */
		@Override
		protected int fill(final byte[] buffer) throws IOException {
			return file.read(buffer, 0, buffer.length);
		}
	}
	/**
	 * Output stream that writes to the file.
	 */
	final static class FileOutput extends OutputStream {
		/** Buffer for single-byte write */
		private final byte[] buffer = new byte[1];
		private final BinaryStream file;
		private volatile boolean closed;
		public FileOutput(final BinaryStream file) {
			this.file = file;
		}
		/**
		 * Only marks the stream closed, so later writes throw EOFException; the file itself is
		 * closed by closeFile, not here.
		 */
		@Override
		public void close() {
			closed = true;
		}
		@Override
		public void write(final int data) throws IOException {
			if (closed) {
				throw new EOFException();
			}
			buffer[0] = (byte) data;
			file.write(buffer, 0, 1);
		}
		@Override
		public void write(final byte[] data, final int offset, final int count)
				throws IOException {
			if (closed) {
				throw new EOFException();
			}
			file.write(data, offset, count);
		}
	}
	private static Logger logger = Logger.getLogger(FileConnection.class
			.getName());
	private final int bufferSize;
	private BinaryStream fileHandle;
	public FileConnection(final int bufferSize) {
		this.bufferSize = bufferSize;
	}
	private synchronized void closeFile() throws IOException {
		final BinaryStream handle = fileHandle;
		if (handle != null) {
			handle.close();
			fileHandle = null;
			logger.fine("File closed");
		}
	}
	private void openFile() throws IOException {
		final String fileName = getFileName();
		if (fileName == null) {
			throw new IOException("No filename specified");
		}
		final BinaryStream fileHandle = BinaryStream.open(fileName);
		final StreamPair channel = StreamPair.create(new BufferedOutputStream(
				new FileOutput(fileHandle), bufferSize), new AsyncFileInput(
				fileHandle, bufferSize, 1024));
		final ProtocolSession protocol = getResponseHandler().createInterface(
				channel);
		// The handle is recorded only after the session was created, so isOpen stays false if
		// opening the file or creating the session throws.
		synchronized (this) {
			this.fileHandle = fileHandle;
		}
		setActive(protocol);
	}
	@Override
	public final void disconnectPort() throws IOException {
		shutdown(!isOpen());
	}
	@Override
	public final void connect() throws IOException {
		if (isActive()) {
			disconnectPort();
		}
		openFile();
		super.connect();
	}
	@Override
	public final void shutdown(final boolean disconnect) throws IOException {
		try {
			super.shutdown(disconnect);
		} finally {
			closeFile();
		}
	}
	public abstract String getFileName();
	protected final synchronized boolean isOpen() {
		return fileHandle != null;
	}
}
