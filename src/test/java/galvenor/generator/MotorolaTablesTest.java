/*
 * Checks `MotorolaTables` address coding against hand-worked patterns and by round trip over every
 * address from 0 to 80. It also checks that an accessory frame reports back its address.
 */
package galvenor.generator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.railway.control.AccessoryState3;

/**
 * Motorola address trits: each ternary digit of the address becomes a bit pair (0 -> 00,
 * 1 -> 11, 2 -> 10), the lowest digit in the highest pair, except that address 0 and address 80
 * swap their patterns; every locomotive address decodes back.
 */
public class MotorolaTablesTest {

	@Test
	public void addressTritsWithZeroAndEightySwapped() {
		// 1 is ternary 0001, so the lowest digit 1 lands in the top pair as 11: 1100 0000.
		assertEquals(0xC0, MotorolaTables.encode(1));
		assertEquals(0x30, MotorolaTables.encode(3)); // ternary 0010
		// The lowest digit 1 gives top pair 11, then three 2s give 10 10 10: 1110 1010.
		assertEquals(0xEA, MotorolaTables.encode(79)); // ternary 2221
		assertEquals(0xAA, MotorolaTables.encode(0)); // the pattern of 80 (2222)
		assertEquals(0x00, MotorolaTables.encode(80));
		// The round trip passes only if `decode` undoes the swap of 0 and 80 as well.
		for (int address = 0; address <= 80; address++) {
			assertEquals(address, MotorolaTables.decode(MotorolaTables.encode(address)));
		}
	}

	/** An accessory frame gives back the accessory address it was built for. */
	@Test
	public void accessoryFrameDecodesItsAddress() {
		assertEquals(6, MotorolaState.ofAccessory(6, true, AccessoryState3.GREEN).getAddress());
	}
}
