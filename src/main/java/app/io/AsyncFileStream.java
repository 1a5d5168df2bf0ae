package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Binary stream over an asynchronous file channel, waiting for the result of each operation.
 */
public final class AsyncFileStream extends BinaryStream {

	private ExecutorService executor;
	private AsynchronousFileChannel channel;
	private long position;

	/**
	 * Opens the file for reading and writing; the channel's operations run on a thread of their
	 * own.
	 *
	 * @param fileName the file name
	 * @throws IOException if the file cannot be opened
	 */
	AsyncFileStream(final String fileName) throws IOException {
		executor = Executors.newSingleThreadExecutor();
		try {
			channel = AsynchronousFileChannel.open(Paths.get(fileName),
					EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE), executor);
		}
		catch (IOException | RuntimeException ex) {
			executor.shutdownNow();
			throw ex;
		}
	}

	/**
	 * Waits for the result and returns the unboxed count. The calling thread is
	 * always blocked.
	 *
	 * @param future the asynchronous operation
	 * @return read count or {@code -1} for invalid result
	 * @throws IOException if the operation fails
	 */
	private int awaitResult(final Future<Integer> future) throws IOException {
		// The result stays -1 for an interrupted wait or a null result.
		int cnt = -1;
		try {
			final Integer result = future.get();
			if (result != null) cnt = result;
		}
		catch (InterruptedException ix) {
			// This restores the interrupt flag; the caller sees -1 instead of an exception.
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException eux) {
			// The failure of the operation itself is unwrapped into an IOException.
			throw new IOException(eux.getCause());
		}
		finally {
			// The operation can only be undone here after an interrupt; it is abandoned without
			// being interrupted.
			if (!future.isDone())
				future.cancel(false);
		}
		return cnt;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		final int cnt = awaitResult(channel.read(ByteBuffer.wrap(buf,off,len), position));
		if (cnt > 0) position += cnt;
		return cnt;
	}

	@Override
	public void close() throws IOException {
		// These checks let close run more than once.
		if (channel.isOpen())
			channel.close();

		if (!executor.isShutdown())
			executor.shutdownNow();
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		// The count advances the position, and failures still throw.
		final int cnt = awaitResult(channel.write(ByteBuffer.wrap(buf, off, len), position));
		if (cnt > 0) position += cnt;
	}

}
