package app.util;

/**
 * Implements the 16-bit CCITT checksum algorithm.
 */
public final class Crc16 {
  private final int crc;

  public Crc16() {
    // The default seed is 0xffff.
    this(0xffff);
  }

  /**
   * Creates a {@code CRC} instance.
   *
   * @param seed initial {@code crc} value
   */
  public Crc16(int seed) {
    this.crc = seed;
  }

  /**
   * Calculates the CCITT checksum using default initial <code>crc</code>, over the given
   * <code>buffer</code> of data.
   *
   * @param buffer array of data
   * @return <code>crc</code>
   */
  public short checksum(byte[] buffer) {
    return checksum(buffer, 0, buffer.length);
  }

  /**
   * Calculates and returns the <code>crc</code> over the given <code>buffer</code> of data,
   * starting at <code>pos</code>, for <code>len</code> number of bytes.
   *
   * @param buffer array of data
   * @param pos    start offset in <code>buffer</code>
   * @param len    number of bytes to check
   * @return <code>crc</code>
   */
  public short checksum(byte[] buffer, int pos, int len) {
    // Each call restarts from the seed; the instance keeps no state between calls.
    int a = crc;
    for (int i = 0; i < len; i++) {
      int b = buffer[pos + i] & 0xff;
      // Only bits 8..15 of a feed back, so the unmasked higher bits never affect the result and
      // the short cast drops them.
      int t = (b ^ (a >>> 8)) & 0xff;
      t ^= t >>> 4;
      a = (a << 8) ^ (t << 12) ^ (t << 5) ^ t;
    }
    return (short) a;
  }
}
