package app.io;

import java.io.IOException;

/**
 * Thrown if packets are corrupted in byte blocks on the way from the source.
 */
public class ChecksumException extends IOException {

	/**
	 * A default message for callers with no detail to give.
	 */
	public ChecksumException() { this("Checksum error"); }

	public ChecksumException(final String message) { super(message); }

} // end of ChecksumException
