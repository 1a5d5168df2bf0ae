/*
 * Maps characters to single-byte indices in a fixed character table and back. The constructor
 * builds a 256-entry lookup for characters below 256, and indexOf uses that lookup or scans the
 * table for wider characters. encode writes indices into a byte buffer, and decode turns indices
 * back into characters. Index 0 is also the result for an unknown character, so encode writes
 * padByte for both.
 */
package app.codec;

import app.util.TextFormatter;

/**
 * An alphabet maps external characters to internal binary codes.
 *
 */
public abstract class CodecAlphabet {
  protected CodecAlphabet(String name, char... chars) {
    this.name = name;
    this.chars = chars;
    this.lookup = new byte[256];
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // Characters at 256 or above get no lookup entry, and indexOf finds them by the linear scan
      // instead.
      if (c < 256)
        if (lookup[c] == 0) lookup[c] = (byte) i;
    }
  }

  /**
   * Returns the index of character c in alphabet.
   *
   * @param c The character.
   * @return The index.
   */
  public byte indexOf(char c) {
    if (c < 256) return lookup[c];
    for (int i = 0; i < chars.length; i++)
      if (chars[i] == c) return (byte) i;
    return 0;
  }

  /**
   * Writes a string into the output array, up to the given length.
   * If the character is not part of the character set, the pad value is used instead.
   *
   * @param s       The string to write.
   * @param data    The data buffer to write to.
   * @param offset  The offset in the data buffer.
   * @param len     The maximum length of the data to write.
   * @param padByte The byte to use as pad value.
   * @return The number of bytes written.
   */
  public int encode(String s, byte[] data, int offset, int len, byte padByte) {
    // Writes no more than len bytes and no more than the string length. data must have room from
    // offset onward, or an index exception is thrown.
    int n = Math.min(s.length(), len);
    for (int i = 0; i < n; i++) {
      byte b = indexOf(s.charAt(i));
      data[offset + i] = b != 0 ? b : padByte;
    }
    return n;
  }

  /**
   * Decodes a binary buffer with a given length to a string.
   *
   * @param data   The buffer.
   * @param offset The offset in the buffer.
   * @param len    The length of data to decode.
   */
  public String decode(byte[] data, int offset, int len) {
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      // Masking undoes the signed byte cast, so index 200, stored as -56, is read back as 200.
      // Indices beyond the table decode to '?'.
      int index = data[offset + i] & 0xFF;

      chars[i] = index < this.chars.length ? this.chars[index] : '?';
    }

    return new String(chars);
  }

  @Override
  public String toString() {
    int length = chars.length;
    StringBuilder b = new StringBuilder(length * 12);
    b.append(name);
    for (int i = 0; i < length; i++) {
      char c = chars[i];

      b.append('\n');
      b.append(i);
      b.append("=\\u");
      TextFormatter.appendHexLong(b, c, 2);
      if (c >= ' ') {
        b.append(", ");
        b.append(c);
      }
    }
    return b.toString();
  }

  private final String name;
  private final char[] chars;
  private final byte[] lookup;
}
