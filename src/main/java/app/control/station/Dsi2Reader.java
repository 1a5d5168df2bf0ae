/*
 * Turns each non-empty line, decoded as UTF-8, into a Dsi2Message; an empty line or no line gives
 * null.
 */
package app.control.station;

import app.control.LineReader;
import app.io.BufferedStreamReader;

/**
 * Reads one DSI2 message per line.
 */
final class Dsi2Reader extends LineReader<Dsi2Message> {

	Dsi2Reader(BufferedStreamReader in) {
		super(in, Dsi2Message.CHARSET, 256);
	}

	@Override
	public Dsi2Message get() {
		String line = readLine();
		return line != null && line.length() > 0 ? Dsi2Message.fromString(line) : null;
	}
}
