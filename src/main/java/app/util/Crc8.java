/*
 * Computes 8-bit CRCs by table lookup: create precomputes one byte per index value from the
 * polynomial, and checksum folds each input byte into the running value through that table,
 * starting from init.
 */
package app.util;

/**
 * Supports 8-bit CRC calculations using pre-calculated table lookup.
 * <p>
 * The table calculation supports the generation of CRC polynomials for 8-bit CRC's.
 */
public final class Crc8 {
  private final static int TABLE_SIZE = 256;
  private final byte[] table;
  private final int init;

  private Crc8(byte[] table, int init) {
    this.table = table;
    this.init = init;
  }

  public static Crc8 create(int polynomial, int init) {
    byte[] table = new byte[TABLE_SIZE];
    for (int i = 0; i < TABLE_SIZE; i++) {
      byte val = (byte) BitUtils.reverseLowByte(i);
      for (int j = 0; j < 8; j++) {
        // A signed byte is negative exactly when its top bit is set, so that case shifts and XORs
        // in the polynomial; eight rounds consume every bit.
        val = (byte) ((val < 0) ? (val << 1) ^ polynomial : val << 1);
      }
      table[i] = (byte) BitUtils.reverseLowByte(val);
    }
    return new Crc8(table, init);
  }

  public byte lookup(int index) {
    // Masking maps the sign-extended crc ^ byte, such as -1, to index 255.
    return table[index & 0xff];
  }

  public byte checksum(byte[] buffer, int pos, int len) {
    byte crc = (byte) init;
    for (int i = 0; i < len; i++) {
      crc = lookup(crc ^ buffer[pos + i]);
    }
    return crc;
  }

  public int getInit() {
    return init;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Init=").append(init);
    for (int i = 0; i < TABLE_SIZE; i++) {
      builder.append('\n');
      builder.append(i).append('=');
      TextFormatter.appendHexByte(builder, table[i]);
    }
    return builder.toString();
  }
}
