/*
 * Pads or cuts text parts into fixed-width display lines.
 */
package app.feedback;

/**
 * Lays out text for a display of a fixed number of lines of fixed width: each part goes on its
 * own line, cut or padded with spaces to the width.
 */
final class StatusFormatter {

	private final int width;
	private final int lines;

	StatusFormatter(int width, int lines) {
		this.width = width;
		this.lines = lines;
	}

	/**
	 * The display text of the given lines; lines past the display are dropped, missing ones are
	 * blank.
	 */
	String describe(String... parts) {
		final StringBuilder sb = new StringBuilder(width * lines);
		// The result is always width times lines characters with no separators; width 4 and 2
		// lines turn "Hello" into "Hell" followed by four spaces.
		for (int line = 0; line < lines; line++) {
			final String part = line < parts.length && parts[line] != null ? parts[line] : "";
			final int len = Math.min(part.length(), width);
			sb.append(part, 0, len);
			for (int i = len; i < width; i++) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}
}
