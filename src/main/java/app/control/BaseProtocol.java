package app.control;

import app.io.BufferedStreamReader;
import app.util.Messages;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Base class for all protocols.
 *
 */
public abstract class BaseProtocol {
	private static Logger logger = Logger.getLogger(BaseProtocol.class.getName());
	/**
	 * Translated once when the class loads.
	 */
	private static final String timeoutKey = Messages.translate("main.error.interface.timeout");
	protected final OutputStream output;
	protected final BufferedStreamReader input;
	/**
	 * A fixed field. read uses its own timeout parameter instead.
	 */
	protected final int timeout = 2000;
	private final String name;
	private final ErrorListener errorListener;
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Creates the protocol.
	 * 
	 * @param typeName
	 *            the name of the type of protocol
	 * @param channel
	 *            the output and input channel
	 * @param errorListener
	 *            the object that will be notified when an error occurs
	 */
	public BaseProtocol(final String typeName,
			final StreamPair channel,
			final ErrorListener errorListener) {
		name = typeName;
		// Both streams are captured here, and the channel itself is not kept.
		output = channel.getOutput();
		input = channel.getInput();
		this.errorListener = errorListener;
	}
	public final int read(final long timeout) {
		return input.waitForBytes(timeout);
	}
	public final void onError(final IOException e) {
		errorListener.onError(e);
	}
	/**
	 * Closes the protocol and connected streams.
	 * <p>
	 * May be called more than once, being ignored if the protocol is already closed.
	 * <p>
	 * This method does not throw an error, even if the closing fails.
	 */
	public void closeOnce() {
		// getAndSet lets exactly one caller, across threads, close the streams.
		if (closed.getAndSet(true)) {
			// already closed
			return;
		}
		closeStreams();
	}
	/**
	 * Input is closed even if closing output fails. Failures are only logged.
	 */
	protected final void closeStreams() {
		try {
			output.close();
		} catch (final IOException e) {
			logger.warning("Could not close output stream");
		}
		try {
			input.close();
		} catch (final IOException e) {
			logger.warning("Could not close input stream");
		}
	}
	public final String getName() {
		return name;
	}
	public final boolean hasData() {
		return input.available() > 0;
	}
	public void flushInput() throws IOException {
		input.start();
	}
	/**
	 * Whether the protocol and connected streams are closed.
	 * 
	 * @return true if closed, or false otherwise
	 */
	public final boolean isClosed() {
		return closed.get();
	}
	/**
	 * Throws the checked EOFException without declaring it. Callers see no IOException in the
	 * signature.
	 */
	@SneakyThrows
	public final void throwTimeout() {
		throw new EOFException(timeoutKey);
	}
	@Override
	public String toString() {
		return name + " protocol";
	}
}
