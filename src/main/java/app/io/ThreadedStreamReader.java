package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered reader whose thread reads an {@link InputStream}.
 */
public final class ThreadedStreamReader extends BufferedStreamReader {

	/**
	 * Creates a reader and its thread. Does not start the thread.
	 *
	 * @param in the readable stream assumed to be nonnull
	 * @param priority size of each chunk read from the stream
	 * @param bufSize initial size of the internal buffer in bytes
	 * @param desc description of the data source
	 */
	public ThreadedStreamReader(final InputStream in, final int priority, final int bufSize, final String desc) {
		super(priority, bufSize, desc);
		this.in = in;
	}

	private final InputStream in;

	@Override
	protected int fill(byte[] buf) throws IOException {
		// A negative result at end of stream closes the reader.
		return in.read(buf);
	}

	/**
	 * Skips the bytes already available from the stream before the reading loop starts.
	 *
	 * @throws IOException if something fails
	 */
	@Override
	protected void fillOnce() throws IOException {
		// Data pending before the start is discarded. available is an estimate, and skip may skip
		// fewer bytes.
		final int avail = in.available();
		if (avail > 0) in.skip(avail);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The stream is closed after the reader is marked closed.
		in.close();
	}

} // end of ThreadedStreamReader
