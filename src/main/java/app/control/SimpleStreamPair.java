/*
 * Holds the output stream and buffered reader passed to its package-private constructor and
 * returns them unchanged; StreamPair's factory methods create it.
 */
package app.control;

import app.io.BufferedStreamReader;

import java.io.OutputStream;

public final class SimpleStreamPair extends StreamPair {
	private final OutputStream output;
	private final BufferedStreamReader input;
	SimpleStreamPair(final OutputStream output, final BufferedStreamReader input) {
		this.output = output;
		this.input = input;
	}
	@Override
	public BufferedStreamReader getInput() {
		return input;
	}
	@Override
	public OutputStream getOutput() {
		return this.output;
	}
}
