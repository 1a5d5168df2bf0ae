/*
 * Checks Checksum's three functions, each called as (array, offset, length), against hand-computed
 * values.
 */
package app.control;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ChecksumTest {
	@Test
	public void xorChecksumClosesAnXpressNetSpeedFrame() {
		// Locomotive 3, 128 speed steps, forward at step 0: E4 13 00 03 80, then the XOR byte.
		byte[] frame = { (byte) 0xE4, 0x13, 0x00, 0x03, (byte) 0x80, 0 };
		// E4 ^ 13 = F7, ^ 00 = F7, ^ 03 = F4, ^ 80 = 74. XOR-ing all six bytes, checksum included,
		// must then give 0.
		frame[5] = Checksum.xor(frame, 0, 5);
		assertEquals((byte) 0x74, frame[5]);
		assertEquals(0, Checksum.xor(frame, 0, 6));
	}

	@Test
	public void sumChecksumWrapsAroundAByte() {
		assertEquals((byte) 0x80, Checksum.sum(new byte[] { 0x7F, 0x01 }, 0, 2));
		// Offset 1, length 2 adds FF + 02 = 0x101, which wraps to 0x01 and skips the 9.
		assertEquals((byte) 0x01, Checksum.sum(new byte[] { 9, (byte) 0xFF, 0x02 }, 1, 2));
	}

	@Test
	public void computeIsTheCrc32OfTheRange() {
		// The CRC-32 check value of "123456789"; the range skips the two bytes around it.
		byte[] data = "x123456789y".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0xCBF43926, Checksum.compute(data, 1, 9));
	}
}
