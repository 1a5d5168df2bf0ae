/*
 * Checks that translate reads texts from the bundle, fills in its arguments in order and wraps an
 * unknown key in exclamation marks.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void textsComeFromTheShippedBundle() {
		assertEquals("Server", Messages.translate("network.mode.server"));
		assertEquals("Cannot connect to server host on port 7120",
				Messages.translate("network.client.connect.error", "host", "7120"));
		assertEquals("!no.such.key!", Messages.translate("no.such.key"));
	}
}
