/*
 * Decodes big-endian primitives, length-prefixed strings, byte and char arrays, and composite
 * records from an InputStream. Every byte passes through readRawByte or readFully, and both count
 * down an optional marker. setMarker loads that marker from a four-byte length, so skipToMarker or
 * close can skip whatever is left of the current item. Small strings reuse two per-instance
 * scratch arrays, while larger payloads grow arrays in chunks. I/O failures, including an early
 * end of stream, are rethrown unchecked through sneakyThrow, so most read methods declare no
 * IOException. Fields must be read in exactly the order the writer emitted them.
 */
package app.io;

import app.discovery.PeerInfo;
import app.project.Version;
import app.text.TextCharset;
import app.util.EnumBitSet;
import app.util.IntValued;
import app.util.NamedValue;
import app.util.Platform;
import app.util.PlatformInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Logger;

public final class BinaryReader {
  private final static Logger LOG = Logger.getLogger(BinaryReader.class.getName());

  private static final byte[] EMPTY = new byte[0];

  /**
   * Caps the first allocation in readByteChunks and readCharChunks; the arrays then double toward
   * the requested length.
   */
  private static final int CHUNK_SIZE = 8192;

  private final InputStream input;
  /**
   * Shared scratch for byte payloads of up to 128 bytes. Its content is valid only until the next
   * buffered read, so callers decode it at once.
   */
  private final byte[] buffer = new byte[128];
  /**
   * Shared scratch for UTF-16 strings of up to 256 chars; the String constructor copies out of it
   * before return.
   */
  private final char[] charBuffer = new char[256];
  /**
   * Bytes left in the current item, or negative when no item is open; setMarker loads it and every
   * read decrements it.
   */
  private int marker = -1;

  public BinaryReader(InputStream input) {
    this.input = input;
  }

  /**
   * Counts down only while a marker is set. Once reads pass it, the count turns negative and the
   * reader behaves as if no item were open.
   */
  private final void consumeMarker(int n) {
    int current = marker;
    if (current >= 0) {
      marker = current - n;
    }
  }

  /**
   * Returns the shared buffer when it is big enough and a fresh array otherwise, so callers must
   * not hold the shared one across reads.
   */
  private byte[] byteScratch(int size) {
    byte[] buffer = this.buffer;
    return size <= buffer.length ? buffer : new byte[size];
  }

  private char[] charScratch(int size) {
    char[] buffer = this.charBuffer;
    return size <= buffer.length ? buffer : new char[size];
  }

  // Grows the array as data arrives, so its size follows the bytes actually read.
  private byte[] readByteChunks(int length) {
    // Worked example: a length of 20000 starts at 8192, grows to 16384 and then to 20000, and each
    // pass fills only the newly added tail.
    byte[] result = new byte[Math.min(length, CHUNK_SIZE)];
    int total = 0;

    while (total < length) {
      if (total == result.length) {
        // 2L keeps the doubling in long arithmetic, so it cannot overflow before being capped at
        // length.
        result = Arrays.copyOf(result, (int) Math.min(length, 2L * result.length));
      }

      int chunk = result.length - total;
      readFully(result, total, chunk);
      total += chunk;
    }

    return result;
  }

  /**
   * Uses the same growth scheme as readByteChunks but goes one char at a time: two bytes per char
   * when wide, otherwise one byte widened to 0..255.
   */
  private char[] readCharChunks(int length, boolean wide) {
    char[] result = new char[Math.min(length, CHUNK_SIZE)];
    int total = 0;

    while (total < length) {
      if (total == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(length, 2L * result.length));
      }

      result[total++] = wide ? readChar() : (char) readRawByte();
    }

    return result;
  }

  /**
   * Returns the shared scratch array for lengths up to 128, so the result may be longer than
   * length and must be read only up to length.
   */
  private byte[] readBuffered(int length) {
    if (length <= this.buffer.length) {
      byte[] buffer = byteScratch(length);
      readFully(buffer, 0, length);
      return buffer;
    }

    return readByteChunks(length);
  }

  private String readLatin1String(int length) {
    byte[] buffer = readBuffered(length);
    return TextCharset.LATIN1.decode(buffer, 0, length);
  }

  /**
   * Builds the length from the flag's low nibble plus the following bytes. With bit 0x40 clear it
   * is 12 bits, so flag 0x83 followed by byte 0x10 gives 0x310 = 784. With bit 0x40 set it is 28
   * bits, taken from the nibble and three more bytes.
   */
  private int readEncodedLength(int flag) {
    int length;

    if ((flag & 0x40) == 0) {
      length = (flag & 0x0F) << 8;
    } else {
      length = ((flag & 0x0F) << 24) | readRawByte() << 16 | readRawByte() << 8;
    }

    length |= readRawByte();
    return length;
  }

  private String readUtf16String(int length) {
    char[] buffer;

    if (length <= this.charBuffer.length) {
      buffer = charScratch(length);

      for (int x = 0; x < length; x++) {
        buffer[x] = readChar();
      }
    } else {
      buffer = readCharChunks(length, true);
    }

    return new String(buffer, 0, length);
  }

  private String readUtf8String(int length) {
    byte[] buffer = readBuffered(length);

    return TextCharset.UTF8.decode(buffer, 0, length);
  }

  /**
   * Single point for byte reads: it turns end of stream into EOFException and charges the byte
   * against the marker.
   */
  private final int readRawByte() {
    try {
      int result = input.read();
      if (result < 0) {
        throw new EOFException();
      }

      consumeMarker(1);
      return result;
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Returns the big-endian unsigned value of size bytes, so size 3 with bytes 01 02 03 gives
   * 0x010203. Size 0 reads nothing; beyond 8 bytes the earliest bytes shift out.
   */
  public final long readLongN(int size) {
    if (size == 0) {
      return 0;
    }

    long result = readRawByte();

    for (int x = 1; x < size; x++) {
      int byteValue = readRawByte();
      result = result << 8 | byteValue;
    }

    return result;
  }

  /**
   * The byte is signed, so wire values 128..255 reach forValue as negative numbers; fallback
   * supplies both the type and its lookup rule.
   */
  public final <T extends IntValued<T>> T readIntValued(T fallback) {
    int value = readByte();
    return fallback.forValue(value);
  }

  public final <T extends Enum<T>> T readEnum(Class<T> enumType) {
    return readEnumOr(enumType, null);
  }

  /**
   * The name string decides the constant; the leading ordinal byte is read only to keep alignment
   * and to report a missing name. An empty, null or unknown name yields fallback.
   */
  public final <T extends Enum<T>> T readEnumOr(Class<T> enumType, T fallback) {
    int ordinal = readRawByte();
    String value = readString();

    if (value == null || value.length() == 0) {
      if (ordinal != 0) {
        LOG.warning("Could not read enum with ordinal " + ordinal);
      }

      return fallback;
    }

    T result;

    try {
      result = Enum.valueOf(enumType, value);
    } catch (IllegalArgumentException ex) {
      LOG.warning("Unknown value for enum " + enumType.getName() + " : " + value);
      result = fallback;
    }

    return result;
  }

  public final <T extends Enum<T>> T readEnumDefault(T defaultValue) {
    return readEnumOr(defaultValue.getDeclaringClass(), defaultValue);
  }

  // Ends the item read: skips to its marker; with no item open there is nothing to skip.
  public final void close() throws IOException {
    if (marker >= 0) {
      skipToMarker();
    }
  }

  /**
   * Skips the unread rest of the current item and clears the marker; skipNBytes raises
   * EOFException if the stream ends first.
   */
  public final void skipToMarker() throws IOException {
    int mark = marker;
    if (mark < 0) {
      throw new IOException("No marker set to skip");
    }

    input.skipNBytes(mark);

    marker = -1;
  }

  /**
   * Loops because read may return fewer bytes than asked; the marker is charged once, with the
   * full count, afterwards.
   */
  public final void readFully(byte[] target, int offset, int length) {
    try {
      int total = 0;

      while (total < length) {
        int read = input.read(target, offset + total, length - total);
        if (read < 0) {
          throw new EOFException();
        }

        total += read;
      }

      consumeMarker(total);
    } catch (IOException ex) {
      throw sneakyThrow(ex);
    }
  }

  public final <T extends NamedValue<T>> EnumBitSet<T> readFlags(Class<T> cls) {
    int mask = readInt();
    return EnumBitSet.fromMask(mask, cls);
  }

  public final boolean readBoolean() {
    return readRawByte() != 0;
  }

  public final byte readByte() {
    return (byte) readRawByte();
  }

  /**
   * Takes its length from readSize. A zero length returns the shared EMPTY array, so callers must
   * not write into it.
   */
  public final byte[] readBytes() {
    int length = readSize();

    if (length == 0) {
      return EMPTY;
    }

    return readByteChunks(length);
  }

  public final char readChar() {
    return (char) (readRawByte() << 8 | readRawByte());
  }

  /**
   * Uses the same flag byte as readString: 0xFF gives null, 0x00 gives empty, and a clear bit 0x80
   * means up to 127 one-byte chars. Otherwise readEncodedLength gives the length and bits 0x30
   * select one-byte (0x10) or two-byte (0x20) chars.
   */
  public final char[] readCharArray() {
    int indicator = readRawByte();

    if (indicator == 0xFF) {
      return null;
    }

    if (indicator == 0x00) {
      return new char[0];
    }

    if ((indicator & 0x80) == 0) {
      int length = (indicator & 0x7F);
      char[] result = new char[length];

      for (int x = 0; x < length; x++) {
        result[x] = (char) readRawByte();
      }

      return result;
    }

    int length = readEncodedLength(indicator);
    char[] result;

    int format = indicator & 0x30;

    switch (format) {
      case 0x10:
        result = readCharChunks(length, false);
        break;

      case 0x20:
        result = readCharChunks(length, true);
        break;

      default:
        result = new char[length];
        break;
    }

    return result;
  }

  public final double readDouble() {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * The field order (path, flag mask, size, modified time) must match the writer.
   */
  public FileEntry readLocation() {
    String path = readString();
    EnumBitSet<FileFlag> flags = readFlags(FileFlag.class);
    long size = readLong();
    long modified = readLong();
    return new FileEntry(path, flags, size, modified);
  }

  public final float readFloat() {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Two longs are read and discarded to stay aligned with the record layout.
   */
  public PeerInfo readEntry() {
    String name = readString();
    readLong();
    String profile = readString();
    Version color = readColor();
    long used = readLong();
    readLong();
    Platform platform = readVersion();
    PlatformInfo system = readRevision();

    return new PeerInfo(name, profile, color, used, platform, system);
  }

  public final int readInt() {
    return readRawByte() << 24 //
        | readRawByte() << 16 //
        | readRawByte() << 8 //
        | readRawByte();
  }

  public final long readLong() {
    // Java evaluates the left readInt first, so the high word comes first. The mask stops the low
    // half from sign-extending; without it, a low int of -1 would set all 32 high bits.
    return ((long) readInt()) << 32 | (readInt() & 0xFFFFFFFFL);
  }

  /**
   * The four length bytes are read before the assignment, so they count against any previous
   * marker and not against the new one.
   */
  public final void setMarker() {
    marker = readInt();
  }

  public Platform readVersion() {
    String product = readString();
    String version = readString();
    String status = readString();
    return Platform.of(product, version, status);
  }

  public PlatformInfo readRevision() {
    String arch = readString();
    String buildName = readString();
    String buildVersion = readString();
    return PlatformInfo.create(arch, buildName, buildVersion);
  }

  public final short readShort() {
    return (short) (readRawByte() << 8 | readRawByte());
  }

  /**
   * Flag 0x00 gives empty and 0xFF gives null. Otherwise a clear bit 0x80 means a short Latin-1
   * string of flag & 0x7F bytes; 0x05, for example, reads five bytes. Any other flag takes its
   * length from readEncodedLength, and bits 0x30 choose a UTF-8 byte count, Latin-1, a UTF-16 char
   * count, or for 0x30 a fixed placeholder.
   */
  public final String readString() {
    int flag = readRawByte();

    if (flag == 0x00) {
      return "";
    }

    // Checked before the bit test, since 0xFF also has bit 0x80 set.
    if (flag == 0xFF) {
      return null;
    }

    if ((flag & 0x80) == 0) {
      // 7-bit length, Latin-1 text
      int length = flag & 0x7F;
      return readLatin1String(length);
    }

    int length = readEncodedLength(flag);
    int encoding = flag & 0x30;

    String result;

    switch (encoding) {
      case 0x00:
        result = readUtf8String(length);
        break;

      case 0x10:
        result = readLatin1String(length);
        break;

      case 0x20:
        result = readUtf16String(length);
        break;

      default:
        result = "Unknown String";
        break;
    }

    return result;
  }

  /**
   * Worked examples: 0x05 gives 5, and 0x81 0x02 gives 0x102 = 258. Prefixes 0xE1..0xFF come back
   * negative, so 0xFF gives -1, which readColor treats as absent.
   */
  public final int readSize() {
    int first = readRawByte();

    if ((first & 0x80) == 0) {
      // 7-bit size in a single byte
      return first & 0x7F;
    }

    if ((first & 0x40) == 0) {
      // 14-bit size in two bytes
      int result = (first & 0x3F) << 8;
      return result | readRawByte();
    }

    if ((first & 0x20) == 0) {
      // 29-bit size in four bytes
      int size = (first & 0x1F) << 24;
      size |= readRawByte() << 16;
      size |= readRawByte() << 8;
      size |= readRawByte();
      return size;
    }

    if (first == 0xE0) {
      // full 32-bit size follows
      return readInt();
    }

    // any other prefix is returned as a (negative) signed byte
    return (byte) first;
  }

  /**
   * A negative first size means no value and nothing further is read; otherwise four sizes follow
   * in red, green, blue, alpha order.
   */
  public Version readColor() {
    int red = readSize();

    if (red < 0) {
      return null;
    }

    int green = readSize();
    int blue = readSize();
    int alpha = readSize();

    return Version.of(red, green, blue, alpha);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The declared RuntimeException return lets callers write throw sneakyThrow(ex), so the
    // compiler sees the path end; the method itself never returns.
    throw (T) thrown;
  }
}
