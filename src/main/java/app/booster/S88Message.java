/*
 * Byte messages exchanged with the devices. Byte 0 is the command code, decoded once into type.
 * ACK and NACK messages carry a second header byte, which for ACK names the acknowledged command.
 * Factories build plain, data, text and track-packet messages, and the accessors read payload
 * bytes after the header.
 */
package app.booster;

import app.control.Frame;
import app.message.bytes.SizedMessage;
import app.codec.CodecAlphabet;

/**
 * Implementation of message to/from the μCon devices.
 *
 */
public final class S88Message extends SizedMessage {

    private final CommandCode type;

    private S88Message(CommandCode code) {
        super(new byte[]{(byte) code.getCode()});
        type = code;
    }

    S88Message(byte[] data) {
        super(data);
        // An empty array has no code byte and becomes UNKNOWN.
        type = data.length > 0 ? CommandCode.fromCode(data[0]) : CommandCode.UNKNOWN;
    }

    public static S88Message create(CommandCode code) {
        return new S88Message(code);
    }

    public static S88Message createWithText(CommandCode code, int pos, String txt, CodecAlphabet codec) {
        int len = txt.length();
        // Layout: code, position, a zero byte, text length, then one encoded byte per character.
        // Position and length are cut to one byte.
        byte[] data = new byte[4 + len];

        data[0] = (byte) code.getCode();
        data[1] = (byte) pos;
        data[2] = 0;
        data[3] = (byte) len;

        // 63 is '?'
        codec.encode(txt, data, 4, len, (byte) 63);

        return new S88Message(data);
    }

    public static S88Message createWithData(CommandCode code, int... values) {
        int len = 1 + values.length;

        // Passing no values gives the same one-byte message as create.
        if (len == 1) {
            return create(code);
        }

        byte[] data = new byte[len];
        data[0] = (byte) code.getCode();

        for (int i = 1; i < len; ++i) {
            // Each value keeps only its low 8 bits, e.g. 300 becomes 44.
            data[i] = (byte) values[i - 1];
        }

        return new S88Message(data);
    }

    public static S88Message fromTrack(Frame frame) {
        int len = frame.count();
        byte[] data = new byte[len + 2];

        data[0] = (byte) CommandCode.GENERATE_TRACK_PACKET.getCode();

        // The protocol value fills the top two bits and the frame length the low six, e.g.
        // protocol 1 with length 5 gives 0x45.
        data[1] = (byte) ((frame.getProtocol().getValue() << 6) | len);

        frame.setData(data, 2, len);

        return new S88Message(data);
    }

    public boolean isResponseTo(S88Message msg) {

        // Only ACK messages of at least two bytes can match. Byte 1 is compared with both the
        // request type's code and its alternate code.
        if (type == CommandCode.ACK) {
            int len = count();

            if (len > 1) {
                int ack = getUnsignedByte(1);

                CommandCode rptType = msg.getType();
                return rptType.getAlternateCode() == ack || rptType.getCode() == ack;
            }

        }

        return false;
    }

    @Override
    public final int payloadLength() {
        return count() - getHeaderLength();
    }

    /**
     * Returns the number of header bytes based on the message type
     */
    public final int getHeaderLength() {
        // E.g. a five-byte ACK has a two-byte header and a payload length of 3.
        return type == CommandCode.ACK || type == CommandCode.NACK ? 2 : 1;
    }

    public CommandCode getType() {
        return type;
    }

    /**
     * Returns the response code, e.g., for reply messages
     *
     * @return the code
     */
    public CommandCode getResponseCode() {
        // For ACK this is the acknowledged command from byte 1, so event handlers switch on the
        // command a reply belongs to.
        return this.type == CommandCode.ACK ? CommandCode.fromCode(getUnsignedByte(1)) : this.type;
    }

    public int getValueAt(int pos) {
        return getUnsignedByte(getHeaderLength() + pos);
    }

    public int getUnsignedValueAt(int pos) {
        return readShortBE(getHeaderLength() + pos);
    }

    @Override
    public int hashCode() {
        // The hash depends only on the type, so all messages with the same command share one hash.
        return type.getCode();
    }

    @Override
    public String toString() {
        return describe(type.name(), 0);
    }

}
