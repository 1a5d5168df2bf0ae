/*
 * Builds and reads CalneVan frames. Each frame holds an encoded NodePath address, then a sequence
 * byte, then a type byte, then a payload. The factory methods lay out new frames, and fromBytes
 * parses received ones. dataOffset marks where the payload starts, and every accessor indexes from
 * it. withSequence returns a changed copy or this and never alters an existing frame.
 */
package app.calnevan;

import app.message.bytes.SizedMessage;
import app.text.TextCharset;

/**
 * Bytestream zur Übermittlung an Module unter CalneVan.
 */
public final class Message extends SizedMessage {

    public static final TextCharset CHARSET = TextCharset.LATIN1;
    /**
     * Address the frame was built from or parsed from; copies made by withSequence share it.
     */
    private final NodePath buffer;
    /**
     * Start of the payload. The sequence byte sits at dataOffset-2 and the type byte at
     * dataOffset-1.
     */
    private final int dataOffset;

    private Message(byte[] bytes, NodePath path, int dataOffset) {
        super(bytes);
        this.buffer = path;
        this.dataOffset = dataOffset;
    }

    public static final Message create(NodePath path, int sequence, MessageType type) {
        int dataSize = path.getOffset();
        byte[] target = new byte[dataSize + 2]; // SEQNR+TYPE.
        path.writeTo(target, 0);
        target[dataSize] = (byte) sequence;
        target[dataSize + 1] = (byte) type.getCode();
        // dataOffset equals the array length, so the payload is empty and payloadLength is 0.
        return new Message(target, path, target.length);
    }

    public static final Message createWithText(NodePath path, //
            int sequence, MessageType type, String text, int... bytes) {
        int bytesLength = bytes.length;
        int textLength = text.length();
        int dataSize = path.getOffset();
        int dataOffset = dataSize + 2;
        // Layout is address, seq, type, raw bytes, one length byte, then the text. A 3-byte path
        // with 2 bytes and "ab" gives 3+2+2+1+2 = 10 bytes.
        byte[] target = new byte[dataOffset + bytesLength + 1 + textLength];
        path.writeTo(target, 0); // write address --> data buffer.
        target[dataOffset - 2] = (byte) sequence;
        target[dataOffset - 1] = (byte) type.getCode();
        for (int i = 0; i < bytesLength; i++) { // write data to message buffer.
            target[dataOffset + i] = (byte) bytes[i];
        }
        // Length and characters are cast to byte, so only their low 8 bits are kept, which covers
        // LATIN1 characters up to 0xFF.
        target[dataOffset + bytesLength] = (byte) textLength;
        for (int i = 0; i < textLength; i++) {
            target[dataOffset + bytesLength + 1 + i] = (byte) text.charAt(i);
        }
        return new Message(target, path, dataOffset);
    }

    public static final Message createWithBytes(NodePath path, //
            int sequence, MessageType type, int... bytes) {
        int bytesLength = bytes.length;
        int dataSize = path.getOffset();
        int dataOffset = dataSize + 2;
        // Each int keeps only its low 8 bits, so 0x1FF becomes 0xFF.
        byte[] target = new byte[dataOffset + bytesLength];
        path.writeTo(target, 0); // write address --> data buffer.
        target[dataOffset - 2] = (byte) sequence;
        target[dataOffset - 1] = (byte) type.getCode();
        for (int i = 0; i < bytesLength; i++) { // write data to message buffer.
            target[dataOffset + i] = (byte) bytes[i];
        }
        return new Message(target, path, dataOffset);
    }

    public static final Message fromBytes(byte[] source, int offset, int len) {
        // The copy means the message does not share the caller's array. len must cover the address
        // plus the two header bytes.
        byte[] target = new byte[len];
        for (int i = 0; i < len; i++) {
            target[i] = source[offset + i];
        }
        // The address is parsed from the start of the frame, and its length plus 2 gives the
        // payload start.
        NodePath path = NodePath.fromBytes(target, 0);
        final int dataOffset = path.getOffset() + 2;
        return new Message(target, path, dataOffset);
    }

    public void readInto(byte[] target, int offset, int len) {
        // Copies from byte 0, which includes the address and header, not just the payload.
        copyOut(0, target, offset, len);
    }

    @Override
    public int payloadLength() {
        return count() - getDataOffset();
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public String getText() {
        final int offset = getDataOffset();
        final int len = count() - offset;
        // Decodes every byte from dataOffset to the end as LATIN1. An empty payload gives ""
        // without decoding.
        return len == 0 ? "" : decodeString(offset, len, CHARSET);
    }

    public int[] getValues() {
        int offset = getDataOffset();
        int len = count() - offset;
        final int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = getUnsignedByte(offset + i);
        }
        return result;
    }

    public MessageType getType() {
        // The type comes from the byte just before the payload.
        return MessageType.fromCode(getUnsignedByte(this.dataOffset - 1));
    }

    public int getByteAt(int index) {
        return getUnsignedByte(getDataOffset() + index);
    }

    public int getHighByteAt(int index) {
        return readIntLE(getDataOffset() + index);
    }

    public int getVidAt(int index) {
        return readShortLE(getDataOffset() + index);
    }

    public NodePath getBuffer() {
        return buffer;
    }

    public int getSequence() {
        return getUnsignedByte(dataOffset - 2);
    }

    public String readString(int index) {
        int offset = getDataOffset() + index;
        // Length-prefixed string: the byte at index is the length and the characters follow it.
        // Length 0 gives "".
        int len = getUnsignedByte(offset);
        if (len == 0) {
            return "";
        }
        offset++;
        return decodeString(offset, len, CHARSET);
    }

    public String readTrimmedString(int index) {
        int offset = getDataOffset() + index;
        int len = getUnsignedByte(offset);
        offset++;
        // drop trailing blanks and control characters
        for (int i = len - 1; i >= 0; i--) {
            int c = getUnsignedByte(offset + i);
            if (c > 0x20) {
                break;
            }
            len--;
        }
        if (len == 0) {
            return "";
        }
        return decodeString(offset, len, CHARSET);
    }

    public Message withSequence(int sequence) {
        final int seqOffset = this.dataOffset - 2;
        // A matching sequence returns this. Otherwise only the sequence byte differs in a fresh
        // copy.
        if (getUnsignedByte(seqOffset) == sequence) {
            return this;
        }
        byte[] target = toByteArray();
        target[seqOffset] = (byte) sequence;
        return new Message(target, this.buffer, this.dataOffset);
    }

    @Override
    public String toString() {
        return describe(getType().name(), getDataOffset());
    }
}
