/*
 * Builds and reads framed command messages. Byte 0 holds the type code, and for short types its
 * top three bits also hold the payload length. Long types, whose low five bits are zero, put the
 * length in byte 2 instead. Byte 1 is set from Checksum.xor over the frame, and the payload
 * follows the two- or three-byte header.
 */
package galvenor.command;

import app.control.Checksum;
import app.message.bytes.SizedMessage;

public final class Message extends SizedMessage
{
    private Message(byte[] bytes)
    {
        super(bytes);
    }

    public static final Message create(MessageType type, int... bytes)
    {
        boolean isLong = type.isLong();
        int length = bytes.length;
        // Three length bits allow at most 7 short payload bytes; the long limit of 252 keeps the
        // whole frame within 255 bytes.
        if (length > (isLong ? 0xfc : 0x07)) {
            throw new IllegalArgumentException("Message size to big " + length);
        }
        byte[] result;
        int length1;
        if (isLong) {
            length1 = 3;
            result = new byte[length + 3];
            result[0] = (byte) type.getCode();
            result[2] = (byte) length;
        } else {
            result = new byte[length + 2];
            // Example: code 0x02 with 3 payload bytes gives 0x02 | 3 << 5 = 0x62.
            result[0] = (byte) (type.getCode() & 0x1f | (length << 5));
            length1 = 2;
        }
        for (int i = 0; i < length; i++) {
            result[length1 + i] = (byte) bytes[i];
        }
        // Computed while byte 1 is still zero, so the XOR over the finished frame comes out zero,
        // which is what MessageReader checks.
        result[1] = Checksum.xor(result, 0, result.length);
        return new Message(result);
    }

    public static final Message fromRange(byte[] bytes, int offset, int length)
    {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++) {
            copy[i] = bytes[offset + i];
        }
        return new Message(copy);
    }

    @Override public int payloadLength()
    {
        int type = getUnsignedByte(0);
        // Example: first byte 0x62 has low bits 0x02, so the length is 0x62 >>> 5 = 3.
        return (type & 0x1f) == 0x00 ? getUnsignedByte(2) : type >>> 5;
    }

    public int getHeaderLength()
    {
        return (getUnsignedByte(0) & 0x1f) == 0x00 ? 3 : 2;
    }

    public MessageType getType()
    {
        return MessageType.fromCode(getUnsignedByte(0));
    }

    /**
     * The index counts from the start of the payload, whichever header size the frame has.
     */
    public int getByte(int index)
    {
        return getUnsignedByte(getHeaderLength() + index);
    }

    public final int getUnsignedByte2(int index)
    {
        return readShortBE(getHeaderLength() + index);
    }

    @Override public String toString()
    {
        return describe(getType().name(), 0);
    }
}
