/*
 * An IOException subtype carrying only a message, for failures reported by a stream or port
 * device.
 */
package app.io;

import java.io.IOException;

/**
 * Thrown when a stream or port fails at the device level (available, close, flush).
 */
public class StreamException extends IOException {

	public StreamException(final String message) { super(message); }

} // end of StreamException
