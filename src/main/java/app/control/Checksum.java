package app.control;

/**
 * Simple checksum operations.
 */
public final class Checksum {
	/**
	 * Calculates the checksum by adding the data.
	 * 
	 * @param data
	 *            the data
	 * @param offset
	 *            the index of where the data starts
	 * @param count
	 *            the amount of data
	 * @return the checksum
	 */
	public static byte sum(final byte[] data, final int offset, final int count) {
		// Count must be at least 1 and offset must be in range. With count 0, data[offset] is
		// still read.
		byte result = data[offset];
		for (int i = 1; i < count; i++) {
			// Byte addition wraps: 0x7F + 0x01 gives 0x80, which is -128.
			result += data[offset + i];
		}
		return result;
	}
	/**
	 * Calculates the checksum by XOR-ing the data.
	 * 
	 * @param data
	 *            the data
	 * @param offset
	 *            the index of where the data starts
	 * @param count
	 *            the amount of data
	 * @return the checksum
	 */
	public static byte xor(final byte[] data, final int offset, final int count) {
		byte result = data[offset];
		for (int i = 1; i < count; i++) {
			// For example, 0x0F ^ 0xF0 gives 0xFF.
			result ^= data[offset + i];
		}
		return result;
	}
	/**
	 * Calculates the 32-bit CRC (CRC-32, as java.util.zip.CRC32) of the data, used by the framed
	 * messages that end in a 4-byte checksum.
	 * 
	 * @param data
	 *            the data
	 * @param offset
	 *            the index of where the data starts
	 * @param count
	 *            the amount of data
	 * @return the checksum
	 */
	public static int compute(final byte[] data, final int offset, final int count) {
		final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data, offset, count);
		return (int) crc.getValue();
	}
}
