package app.can.feedback;

import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

/**
 * A message to represent a can message
 *
 */
public final class CanMessage extends BinaryMessage {

    /**
     * Creates a new message from raw bytes
     *
     * @param data the message bytes
     */
    private CanMessage(byte[] data) {
        super(data);
    }

    /**
     * Creates a new message from a type
     *
     * @param type the command code to create
     * @return the message
     */
    public static CanMessage fromType(MessageType type) {
        // A request is just its one-character symbol. The carriage return terminator is added when
        // sendAndWait writes it.
        byte[] b = {(byte) type.getSymbol()};
        return new CanMessage(b);
    }

    /**
     * Creates a new message from a part of a buffer
     *
     * @param temp   the buffer to copy from
     * @param offset the start position in the buffer
     * @param len    the count of bytes to copy
     * @return the message or {@code null} if the length is not positive
     */
    public static CanMessage fromBytes(byte[] temp, int offset, int len) {
        // A length of zero or less gives null rather than an empty message, so callers must handle
        // null.
        if (len <= 0) {
            return null;
        } else {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                // Copies the bytes, so the reader can reuse its buffer for the next message.
                data[i] = temp[offset + i];
            }
            return new CanMessage(data);
        }
    }

    /**
     * Returns the message type.
     *
     * @return the type
     */
    public MessageType getType() {
        // The first byte decides the type. An unlisted first byte gives UNKNOWN.
        return MessageType.fromSymbol(getUnsignedByte(0));
    }

    /**
     * Returns the message text.
     *
     * @return the message
     */
    public String getText() {
        // Latin-1 maps each byte to exactly one char.
        return decodeString(0, count(), TextCharset.LATIN1);
    }

    @Override
    public String toString() {
        MessageType type = this.getType();
        // Unknown types fall back to the raw base form.
        return type != MessageType.UNKNOWN ? this.describe(type.name(), 0) : "Message ??? : " + super.toString();
    }

}
