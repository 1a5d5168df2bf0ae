/*
 * Checks `DccPacket` factories by their exact bytes, the checksum, address decoding, typing of raw
 * bytes and the timing of the idle packet. Expected arrays are built from int literals by `bytes`,
 * which keeps values above 0x7F readable.
 */
package dcc.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.railway.control.AccessoryState3;
import app.railway.control.Direction;

public class DccPacketTest {
	/**
	 * Each int is narrowed with a cast, so 0xCB becomes the negative byte -53 that `toByteArray`
	 * also yields.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void speed28PutsTheLowStepBitIntoBitFour() {
		// 01DCSSSS: step 1 is 0010 with C clear, step 2 the same with C set, step 28 is all ones.
		assertArrayEquals(bytes(0x03, 0x62), DccPacket.newSpeed28(3, 1, Direction.FORWARD).toByteArray());
		// Step 2 equals step 1 plus 0x10, the C bit.
		assertArrayEquals(bytes(0x03, 0x72), DccPacket.newSpeed28(3, 2, Direction.FORWARD).toByteArray());
		// Backward leaves D clear, so step 28 is 0x40 with all of 0x1F set.
		assertArrayEquals(bytes(0x03, 0x5F), DccPacket.newSpeed28(3, 28, Direction.BACKWARD).toByteArray());
		// The checksum is the XOR of all packet bytes: 0x03 ^ 0x62 = 0x61.
		assertEquals(0x03 ^ 0x62, DccPacket.newSpeed28(3, 1, Direction.FORWARD).checksum());
	}

	@Test
	public void addressesFrom128TakeTwoBytes() {
		DccPacket packet = DccPacket.newSpeed126(3000, 10, Direction.BACKWARD);
		// 3000 is 0x0BB8, sent as 0xC0 | 0x0B followed by 0xB8. The speed byte 0x0B is 11 for step
		// 10, with bit 7 clear for backward.
		assertArrayEquals(bytes(0xCB, 0xB8, 0x3F, 0x0B), packet.toByteArray());
		assertEquals(3000, packet.getAddress());
		// `byteLength` counts the address bytes, so the result is 2 here and 1 for a short
		// address.
		assertEquals(2, packet.byteLength());
	}

	@Test
	public void accessoryHeaderCarriesTheAddressAndDecodesBack() {
		// 10AAAAAA 1AAACDDD: address 5, output on, green.
		DccPacket packet = DccPacket.newState(5, true, AccessoryState3.GREEN);
		assertArrayEquals(bytes(0x81, 0xFB), packet.toByteArray());
		assertEquals(5, packet.getAddress());
		assertTrue(packet.isBinaryFrame());
	}

	@Test
	public void functionGroupOneMovesF0ToBitFour() {
		// The mask 0b11 (F0 and F1) becomes 0x91, which is 100 prefix, F0 in bit 4, F1 in bit 0.
		// Group F13-F20 takes the two-byte instruction 0xDE followed by the mask unchanged.
		assertArrayEquals(bytes(0x03, 0x91), DccPacket.newF0toF4(3, 0b11).toByteArray());
		assertArrayEquals(bytes(0x03, 0xDE, 0x81), DccPacket.newF13toF20(3, 0x81).toByteArray());
	}

	@Test
	public void rawBytesAreTypedByTheirInstructionByte() {
		assertEquals(PacketType.IDLE, DccPacket.fromBytes(bytes(0xFF, 0x00), 4).getType());
		assertEquals(PacketType.RESET, DccPacket.fromBytes(bytes(0x00, 0x00), 4).getType());
		assertEquals(PacketType.F13_F20, DccPacket.fromBytes(bytes(0x03, 0xDE, 0x01), 4).getType());
		assertEquals(PacketType.ASPECT, DccPacket.fromBytes(bytes(0x81, 0x71, 0x05), 4).getType());
	}

	@Test
	public void idlePacketLastsPreambleBytesAndChecksum() {
		// Three bytes of 9 bits priced as zeros (232 us), each of the 16 one bits 116 us less, plus
		// preamble and end bit.
		assertEquals(6380, DccPacket.idle.durationMicros(16));
	}
}
