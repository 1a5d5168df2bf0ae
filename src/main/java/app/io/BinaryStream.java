/*
 * Opens a named file for both reading and writing bytes. open always returns an AsyncFileStream,
 * and callers use only the abstract read, write and close.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A file opened for reading and writing bytes.
 */
public abstract class BinaryStream implements Closeable {

	/**
	 * Opens the named file, e.g. a device file, for reading and writing.
	 *
	 * @param fileName the file name
	 * @return the open stream
	 * @throws IOException if the file cannot be opened
	 */
	public static BinaryStream open(final String fileName) throws IOException {
		// This is the only implementation created here, and callers see just the abstract type.
		return new AsyncFileStream(fileName);
	}

	/**
	 * Reads up to len bytes.
	 *
	 * @return the count read or {@code -1}
	 */
	public abstract int read(byte[] buf, int off, int len) throws IOException;

	public abstract void write(byte[] buf, int off, int len) throws IOException;

	@Override
	public abstract void close() throws IOException;
}
