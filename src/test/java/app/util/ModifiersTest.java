/*
 * Checks parsing, matching and describing of key modifiers, and the equality of key bindings built
 * from them.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModifiersTest {
	@Test
	public void keyMappingModifierMatchesTheKeysHeld() {
		Modifiers fromFile = Modifiers.fromXml("Ctrl+shift");
		// fromXml ignores case. Flags with only the first of the two set do not match, so a match
		// needs the whole set. describe lists Shift before Ctrl even though the text gave Ctrl
		// first.
		assertTrue(fromFile.matches(Modifiers.keyBindingFlags(true, true, false, false, false)));
		assertFalse(fromFile.matches(Modifiers.keyBindingFlags(true, false, false, false, false)));
		assertEquals("Shift+Ctrl", fromFile.describe());
		// A null text gives no modifiers, which match the all-false flags.
		assertTrue(Modifiers.fromXml(null).matches(Modifiers.keyBindingFlags(false, false, false, false, false)));
	}

	@Test
	public void bindingsMatchOnKeyAndModifiers() {
		KeyBinding a = KeyBinding.of(KeyStroke.parse("A"), Modifiers.fromXml("alt"));
		// A binding parsed from "alt" equals one built from the flags with only the fourth set,
		// whereas a binding with NONE does not match it.
		assertEquals(a, KeyBinding.of(KeyStroke.parse("A"), Modifiers.keyBindingFlags(false, false, false, true, false)));
		assertFalse(a.matches(KeyBinding.of(KeyStroke.parse("A"), Modifiers.NONE)));
	}
}
