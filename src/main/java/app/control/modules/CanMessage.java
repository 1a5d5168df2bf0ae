package app.control.modules;

import app.message.bytes.SizedMessage;

import java.nio.ByteBuffer;

/** Message to or from a single Marklin Device. All fields are stored in big-endian. */
public final class CanMessage extends SizedMessage {

    /**
     * Always given a 13-byte array: 5 header bytes, then an 8-byte payload area whose unused bytes
     * stay zero.
     */
    private CanMessage(byte[] data) {
        super(data);
    }

    /** Build request with a 32bit value followed by a 16bit value. */
    public static CanMessage create(int address, CanCommand command, int dataInt, int dataShort) {
        // Payload is 6 bytes: the int at indices 5..8 and the short at 9..10, both big-endian.
        byte[] arr = createHeader(address, command, 6);
        int pos;
        pos = writeInt32(arr, 5, dataInt);
        writeInt16(arr, 5 + pos, dataShort);
        return new CanMessage(arr);
    }

    /** Build request with three 16bit values, and 2 free data bytes at the end. */
    public static CanMessage createWithDataTriple(int address, CanCommand command,
            int data1, int data2, int data3, int... value) {
        // At most 2 extra bytes fit, since the three shorts already take 6 of the 8 payload bytes.
        int len = 6 + value.length;
        if (len > 8) throw new IllegalArgumentException("Data size too long: " + len);
        byte[] arr = createHeader(address, command, len);
        int pos;
        pos = writeInt16(arr, 5, data1);   // pos=2, index=7
        pos += writeInt16(arr, 5 + pos, data2);  // pos=4, index=9
        pos += writeInt16(arr, 5+ pos, data3);
        // Extra bytes start at index 11, and only the low 8 bits of each value are kept.
        for (int i=0; i < value.length; i++) arr[5 + pos + i] = (byte) value[i];
        return new CanMessage(arr);
    }

    /** Build request with two 16bit values, and up to 4 free data bytes at the end. */
    public static CanMessage createWithDataPair(int address, CanCommand command, int data1, int data2, int... value) {
        // At most 4 extra bytes fit after the two shorts.
        int len = 4 + value.length;
        if (len > 8) throw new IllegalArgumentException("Data size too long: " + len);
        byte[] arr = createHeader(address, command, len);
        int pos;
        pos = writeInt16(arr, 5, data1); // pos=2, index=7
        pos += writeInt16(arr, 5 + pos, data2); // pos=4, index=9
        for (int i=0; i < value.length; i++) arr[5 + pos + i] = (byte) value[i];
        return new CanMessage(arr);
    }

    /** Build request with the payload set to the ascii values of the string. */
    public static CanMessage createWithString(int address, CanCommand command, int len, String text) {
        // Only the low 8 bits of each char are stored. A shorter text leaves the rest of the
        // payload zero, and a longer one is cut.
        if (len > 8) throw new IllegalArgumentException("Data size too long: " + len);
        byte[] arr = createHeader(address, command, len);
        int count = Math.min(len, text.length());
        for (int i=0; i < count; i++) arr[5 + i] = (byte) text.charAt(i);
        return new CanMessage(arr);
    }

    /** Build request with a 32bit value, and up to 4 free data bytes at the end. */
    public static CanMessage createWithDataBytes(int address, CanCommand command, int data, int... value) {
        // Extra bytes start at index 9, right after the int.
        int len = 4 + value.length;
        if (len > 8) throw new IllegalArgumentException("Data size too long: " + len);
        byte[] arr = createHeader(address, command, len);
        int pos;
        pos = writeInt32(arr, 5, data);  // pos=4, index=9
        for (int i=0; i < value.length; i++) arr[5 + pos + i] = (byte) value[i];
        return new CanMessage(arr);
    }

    /** Build request with a payload of up to 8 bytes. */
    public static CanMessage createWithPayload(int address, CanCommand command, int... value) {
        int len = value.length;
        if (len > 8) throw new IllegalArgumentException("Data size too long: " + len);
        byte[] arr = createHeader(address, command, len);
        for (int i=0; i < len; i++) arr[5 + i] = (byte) value[i];
        return new CanMessage(arr);
    }

    /**
     * Only the low 4 bits of the address are kept. The 8-bit command is split so its top bit is
     * bit 0 of byte 0 and its low 7 bits fill bits 1..7 of byte 1. Bit 0 of byte 1 stays clear as
     * the response flag. Example: address 3 with INIT (0x1B) gives byte 0 = 0x30 and byte 1 =
     * 0x36.
     */
    private static byte[] createHeader(int address, CanCommand command, int len) {
        int cmd = command.getCode();
        byte[] arr = new byte[13];
        // 4 header bytes: address and command, followed by two fixed bytes
        arr[0] = (byte) ((address & 0xF) << 4 |
                (cmd >>> 7) & 0x1);
        arr[1] = (byte) ((cmd & 0x7F) << 1);
        arr[2] = (byte) 0xbf;
        arr[3] = 0x46;
        // Length of payload is always 5th byte
        arr[4] = (byte) len;
        return arr;
    }

    public static CanMessage fromBytes(byte[] msg, int offset, int length) {
        // Returns null for an empty or over-long frame. Shorter input is zero-padded to 13 bytes,
        // so payload reads stay in range.
        if (length <= 0 || length > 13) return null;
        byte[] dmm = new byte[13];
        for (int i=0; i < length; i++) dmm[i] = msg[offset + i];
        return new CanMessage(dmm);
    }

    /** @return Number of bytes written (always 4). */
    private static int writeInt32(byte[] arr, int pos, int value) {
        // Big-endian, so 0x12345678 is stored as 12 34 56 78.
        arr[pos] = (byte) (value >>> 24);
        arr[pos + 1] = (byte) (value >>> 16);
        arr[pos + 2] = (byte) (value >>> 8);
        arr[pos + 3] = (byte) value;
        return 4;
    }

    /** @return Number of bytes written (always 2).  */
    private static int writeInt16(byte[] arr, int pos, int value) {
        arr[pos] = (byte) (value >>> 8);
        arr[pos + 1] = (byte) value;
        return 2;
    }

    public final int putData(ByteBuffer buffer, int maxSize) {
        // Clamped to the declared payload length, so bytes past it are never copied.
        int len = Math.min(maxSize, payloadLength());
        putInto(buffer, 5, len);
        return len;
    }

    /** Whether this message is a reply to the given request. */
    public boolean isResponseTo(CanMessage request) {
        // A reply has the same byte 0 as the request and the request's byte 1 with the response
        // bit set. A request with that bit clear therefore never matches itself.
        return getUnsignedByte(0) == request.getUnsignedByte(0) &&
                (getUnsignedByte(1) == (request.getUnsignedByte(1) | 0x1));
    }

    /** Copy at most {@code length} bytes from position 5 onwards into {@code out}. */
    public final int copyData(byte[] out, int offset, int length) {
        length = Math.min(payloadLength(), length);
        copyOut(5, out, offset, length);
        return length;
    }

    /** @return Number of bytes in the payload, the byte at position 4. */
    @Override
    public int payloadLength() {
        return getUnsignedByte(4);
    }

    public CanCommand getCommand() {
        // Reverses the split done in createHeader and drops the response bit.
        return CanCommand.fromCode((getUnsignedByte(0) & 0x1) << 7 | getUnsignedByte(1) >>> 1);
    }

    public int getAddress() {
        return (getUnsignedByte(2) & 0xFC) << 5 | (getUnsignedByte(3) & 0x7F);
    }

    /** Whether the response bit of the command is set. */
    public boolean isResponse() { return (getUnsignedByte(1) & 0x1) != 0; }

    /**
     * The index is relative to the payload start, so index 0 reads byte 5.
     */
    public int getDataByte(int index) {
        int pos = 5 + index;
        return getUnsignedByte(pos);
    }

    public final int getDataInt(int index) {
        int pos = 5 + index;
        // Reads 4 bytes big-endian, so index 0 covers bytes 5..8.
        return readIntBE(pos);
    }

    public final int getDataShort(int index) {
        int pos = 5 + index;
        return readShortBE(pos);
    }

    @Override
    public String toString() {
        return describe(getCommand().name(), 0);
    }
}
