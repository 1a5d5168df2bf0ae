/*
 * An RMX message is held as raw bytes. Byte 0 is the type code and the data part starts at offset
 * 1. The factories below each write the type byte first, and the accessors read relative to the
 * data part. All text is converted through one shared codec.
 */
package app.command.session;

import dcc.packet.DccPacket;
import app.message.bytes.BinaryMessage;
import app.codec.CodecAlphabet;
import app.codec.CodecAlphabets;

/** Basic type, defines an RMX message
 */
public final class RmxMessage extends BinaryMessage {

    /** Converter  bytes->text **/
    private static CodecAlphabet codec = CodecAlphabets.standard();

    private RmxMessage(byte[] data) {

        super(data);
    }

    /**
     * Create DCC message
     **/
    public static final RmxMessage dccMessage(DccPacket packet) {

        // Only packets of 2 to 5 bytes are accepted. The message is the DIRECT type byte, a size
        // byte, then the packet bytes.
        int plen = packet.count();
        if (plen < 2 || plen > 5) {
            throw new IllegalArgumentException("Wrong DCC Message size " + plen);
        }

        byte[] buffer = new byte[plen + 2];

        // The high nibble is min(getByteCount() - 1, 1) and the low bits are plen - 2. For
        // example, a packet with count 3 and getByteCount 3 gives (1 << 4) | 1 = 0x11.
        int packetSizeDefinition = (Math.min(packet.getByteCount() - 1, 1) << 4) | (plen - 2);

        buffer[0] = (byte) RmxMessageType.DIRECT.getCode();
        buffer[1] = (byte) packetSizeDefinition;

        for (int i = 0; i < plen; i++) {
            buffer[i + 2] = (byte) packet.getUnsignedByte(i);
        }

        return new RmxMessage(buffer);
    }

    /**
     * Create message with text part
     **/
    public static final RmxMessage withText(RmxMessageType type, String text, int... data) {

        int dlen = data.length;
        int tlen = text.length();
        // The type byte, the data bytes and the text bytes must total at most 255. Each int in
        // data is cut to its low byte by the cast.
        int length = dlen + tlen + 1;
        if (length > 0xff) {
            throw new IllegalArgumentException("Message size to big " + length);
        }

        byte[] buffer = new byte[length];
        int index = 0;
        buffer[index++] = (byte) type.getCode();

        for (int i = 0; i < dlen; i++) {
            buffer[index + i] = (byte) data[i];
        }
        index += dlen;
        // The text bytes follow the data bytes. The '?' byte is passed to the codec together with
        // the text.
        codec.encode(text, buffer, index, tlen, (byte) '?');

        return new RmxMessage(buffer);
    }

    /**
     * Erzeuge Nachricht ohne Textteil
     **/
    public static final RmxMessage withData(RmxMessageType type, int... data) {

        int dataLength = data.length;
        int length = dataLength + 1;
        if (length > 0xff) {
            throw new IllegalArgumentException("Message size to big " + length);
        }

        byte[] buffer = new byte[length];
        int index = 0;
        buffer[index++] = (byte) type.getCode();
        for (int i = 0; i < dataLength; i++) {
            buffer[index + i] = (byte) data[i];
        }
        return new RmxMessage(buffer);
    }

    /**
     * Create message with binary data part
     **/
    public static final RmxMessage copyRange(byte[] data, int start, int length) {

        // The bytes are copied as they are, so the range must already start with the type byte. A
        // range past the end of data throws ArrayIndexOutOfBoundsException.
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = data[start + i];
        }
        return new RmxMessage(buffer);
    }

    /**
     * read text argument. The offset is relative to the data part of the message.
     */
    public String readString(int offset, int length) {
        return decodeString(dataOffset() + offset, length, codec);
    }

    /**
     * Returns length of data part of message.
     */
    public int dataLength() {
        // The count minus the type byte. It is 0 for a message that has only a type.
        return count() - 1;
    }

    public int dataOffset() {
        return 1;
    }

    /** Return type of message **/
    public RmxMessageType type() {
        // Type bytes that are not listed map to UNKNOWN, not null.
        return RmxMessageType.fromCode(getUnsignedByte(0));
    }

    public int byteAt(int i) {
        return getUnsignedByte(dataOffset() + i);
    }

    public int intAt(int i) {
        // Reads a two-byte value through readShortBE, starting at data index i, so it uses data
        // bytes i and i + 1.
        return readShortBE(dataOffset() + i);
    }

    @Override
    public String toString() {
        return describe(type().name(), 0);
    }
}
