/*
 * Checks BrivoMexMessage framing without any connection. It covers checksums that make each frame
 * XOR to FF, values split into seven-bit bytes, and variable-length opcodes told apart by their
 * second byte. It also covers DCC packets carried in IMM_PACKET.
 */
package app.brivomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dcc.packet.DccPacket;

public class BrivoMexMessageTest {
	/**
	 * XORs every byte as unsigned; a well-formed frame gives 0xFF.
	 */
	private static int xor(byte[] frame) {
		int x = 0;
		for (byte b : frame) {
			x ^= b & 0xFF;
		}
		return x;
	}

	@Test
	public void builtFramesXorToFF() {
		BrivoMexMessage speed = BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_SPD, 5, 0x40);
		// A0 ^ 05 ^ 40 = E5, and the checksum 1A brings the total to FF.
		assertArrayEquals(new byte[] { (byte) 0xA0, 0x05, 0x40, 0x1A }, speed.toByteArray());
		assertEquals(0xFF, xor(BrivoMexMessage.createVariable(BrivoMexOpcode.WR_SL_DATA, 124, 0).toByteArray()));
		assertEquals(0xFF, xor(BrivoMexMessage.createTwoByte(BrivoMexOpcode.ON).toByteArray()));
	}

	@Test
	public void splitValueGoesLowSevenBitsFirstAndReadsBack() {
		// 300 = 2 * 128 + 44, so byte 1 holds 44 (0x2C) and byte 2 holds 2; getWord(0, 1) joins
		// them back into 300.
		BrivoMexMessage request = BrivoMexMessage.createSplitValue(BrivoMexOpcode.SW_REQ, 300);
		assertEquals(0x2C, request.getUnsignedByte(1));
		assertEquals(0x02, request.getUnsignedByte(2));
		assertEquals(BrivoMexOpcode.SW_REQ, request.getType());
		assertEquals(300, request.getWord(0, 1));
	}

	@Test
	public void variableOpcodesAreToldApartByLength() {
		// The same first byte 0xE5 with a different second byte gives a different opcode; an
		// unknown first byte gives UNKNOWN.
		assertEquals(BrivoMexOpcode.PEER_XFER, BrivoMexOpcode.decode(0xE5, 0x10));
		assertEquals(BrivoMexOpcode.PEER_XFER_OEM1, BrivoMexOpcode.decode(0xE5, 0x0F));
		assertEquals(BrivoMexOpcode.SL_RD_DATA, BrivoMexOpcode.decode(0xE7, 0x0E));
		assertEquals(BrivoMexOpcode.UNKNOWN, BrivoMexOpcode.decode(0x84, 0));
		assertEquals(4, BrivoMexOpcode.lengthOf(0xB4));
		assertEquals(0, BrivoMexOpcode.lengthOf(0xEF));
		assertTrue(BrivoMexOpcode.LOCO_ADDR.matches(BrivoMexOpcode.SL_RD_DATA));
	}

	@Test
	public void immediatePacketKeepsBitSevenInTheMaskByte() {
		DccPacket packet = DccPacket.newF0toF4(3, 0b11);
		BrivoMexMessage message = BrivoMexMessage.createImmediatePacket(packet);
		assertEquals(BrivoMexOpcode.IMM_PACKET, message.getType());
		assertEquals(0x02, message.getUnsignedByte(4)); // only byte 1 (0x91) has bit 7
		assertArrayEquals(packet.toByteArray(), message.getImmediatePacket().toByteArray());
		assertNull(BrivoMexMessage.createTwoByte(BrivoMexOpcode.OFF).getImmediatePacket());
	}
}
