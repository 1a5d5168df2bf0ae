package app.accessory;

import app.booster.CommandCode;
import app.codec.CodecAlphabet;
import app.control.Frame;
import app.message.bytes.SizedMessage;
import app.text.TextCharset;

/**
 * A LoDi message.
 */
public final class Packet extends SizedMessage {

    private final MessageType header;
    private final Command command;

    /**
     * Creates a new message with given type, command and third header byte.
     * 
     * @param header the header of the message type
     * @param command the command of this message
     * @param args the value of the third header byte
     */
    private Packet(MessageType header, Command command, int args) {
        // The header is always three bytes: type, command, and a third byte that carries the
        // sequence or address.
        super(new byte[]{(byte)header.getValue(), (byte)command.getValue(), (byte)args});
        this.header = header;
        this.command = command;
    }

    /**
     * Creates a new message from the specified buffer.
     * 
     * @param buf the raw message bytes
     */
    Packet(byte[] buf) {
        super(buf);
        // Unknown type codes become NACK and unknown commands become UNKNOWN. The buffer needs at
        // least two bytes.
        this.header = MessageType.fromCode(buf[0] & 0xFF);
        this.command = Command.fromCode(buf[1] & 0xFF);
    }

    /**
     * Creates a new track packet.
     * 
     * @param seq the sequence number of this packet
     * @param data the frame of the packet
     * @return the track packet
     */
    public static Packet createTrack(int seq, Frame data) {
        // Layout is type, command, sequence byte, then protocol in the top two bits and length in
        // the low six. Protocol 1 with length 5 gives 0x45.
        int len = data.count();
        byte[] buf = new byte[4 + len];
        buf[0] = (byte) MessageType.REQ.getValue();
        buf[1] = (byte) CommandCode.GENERATE_TRACK_PACKET.getCode();
        // Only the low 8 bits of the sequence are kept.
        buf[2] = (byte) seq;
        // The length must fit in six bits, or it spills into the protocol bits.
        buf[3] = (byte) (data.getProtocol().getValue() << 6 | len);
        data.setData(buf, 4, len);
        return new Packet(buf);
    }

    /**
     * Creates a response without payload.
     * 
     * @param header the header of the message
     * @param command the command of the response
     * @param addr the address of the response
     * @return the response
     */
    public static Packet create(MessageType header, Command command, int addr) {
        return new Packet(header, command, addr);
    }

    /**
     * Creates a message with the given arguments followed by a text.
     * 
     * @param header the type of the message
     * @param command the command of the message
     * @param addr the address byte
     * @param text the text to encode
     * @param options the encoding options
     * @param args the list of arguments
     * 
     * @return the created text message
     */
    public static Packet createText(MessageType header, Command command, int addr, String text,
        CodecAlphabet options, int... args) {
        // Layout is the 3-byte header, the args, one count byte, then the text. With two args and
        // text "AB", the count is at index 5 and the text at 6 and 7.
        int count = text.length();
        int alen = args.length;
        int off = 4 + alen;
        byte[] buf = new byte[off + count];
        buf[0] = (byte) header.getValue();
        buf[1] = (byte) command.getValue();
        buf[2] = (byte) addr;
        for (int i = 0; i < alen; i++) {
            buf[3 + i] = (byte) args[i];
        }
        // The count is a single byte, so texts longer than 255 characters do not fit.
        buf[3 + alen] = (byte) count;
        // '?' is passed as the replacement byte for characters the alphabet cannot encode.
        options.encode(text, buf, off, count, (byte) '?');
        return new Packet(buf);
    }

    /**
     * Creates a new message with the given arguments as payload.
     * 
     * @param header the type of the message
     * @param command the command of the message
     * @param addr the address byte
     * @param args the payload bytes
     * 
     * @return the created message
     */
    public static Packet createData(MessageType header, Command command, int addr, int... args) {
        int count = args.length;
        // Without arguments, this is identical to create.
        if (count == 0) {
            return Packet.create(header, command, addr);
        }
        byte[] buf = new byte[3 + count];
        buf[0] = (byte) header.getValue();
        buf[1] = (byte) command.getValue();
        buf[2] = (byte) addr;
        for (int i = 0; i < count; i++) {
            buf[3 + i] = (byte) args[i];
        }
        return new Packet(buf);
    }

    /**
     * Decodes a text message from this message's buffer at the specified offset.
     * 
     * @param off the offset to start from
     * @param count the number of bytes to read
     * @return the decoded text
     */
    private String readText(int off, int count) {
        // Zero length returns an empty string without decoding.
        if (count == 0) {
            return "";
        }
        return decodeString(off, count, TextCharset.LATIN1);
    }

    /**
     * Checks if this packet is a valid resonse to the specified request.
     * 
     * @param request the request to test
     * @return <code>true</code> if this packet is a valid response
     */
    public boolean matchesRequest(Packet request) {
        // The message type is not compared, so an ACK, BUSY or NACK with the same command and
        // third byte all match.
        return command.equals(request.command)
            && getAddress() == request.getAddress();
    }

    @Override
    public final int payloadLength() {
        // Excludes the fixed 3-byte header.
        return count() - getHeaderSize();
    }

    /**
     * @return the addr
     */
    public int getAddress() {
        return getUnsignedByte(2);
    }

    /**
     * @return the hsize
     */
    public final int getHeaderSize() {
        return 3;
    }

    /**
     * @return the command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * @return the header
     */
    public MessageType getType() {
        return header;
    }

    /**
     * Returns the unsigned byte at the given offset.
     * 
     * @param off the payload offset to read
     * @return the byte at given offset (0-255)
     */
    public int getByte(int off) {
        // Offsets are relative to the payload: getByte(0) reads buffer index 3.
        return getUnsignedByte(getHeaderSize() + off);
    }

    @Override
    public int hashCode() {
        return command.getValue();
    }

    /**
     * Returns the integer at the given payload offset.
     * 
     * @param offset the offset to read
     * @return int the number
     */
    public int getInt(int offset) {
        // Big-endian int read at the given payload offset.
        return readIntBE(getHeaderSize() + offset);
    }

    /**
     * Returns the text at index.
     * 
     * @param index the index to start with
     * @return the text at the given index
     */
    public String getTextAt(int index) {
        // Text is one length byte followed by that many bytes, decoded as Latin-1.
        int offset = getHeaderSize() + index;
        int len = getUnsignedByte(offset);
        return readText(offset + 1, len);
    }

    /**
     * Returns an array of the contained strings.
     * 
     * @param index the position where to start reading
     * @return an array of the contained strings
     */
    public String[] getStrings(int index) {
        // Format is a count byte, then a length byte and bytes for each string. For example, 02 01
        // 'A' 02 'B' 'C' gives ["A", "BC"].
        int offset = getHeaderSize() + index;
        int len = getUnsignedByte(offset++);
        String[] contents = new String[len];
        for (int i = 0; i < contents.length; i++) {
            len = getUnsignedByte(offset++);
            contents[i] = readText(offset, len);
            offset += len;
        }
        return contents;
    }

    /**
     * Returns the 16 bit number at the specified position.
     * 
     * @param offset the offset
     * @return the word bits as int value
     */
    public int getWord(int offset) {
        // Big-endian 16-bit value at the given payload offset.
        return readShortBE(getHeaderSize() + offset);
    }

    @Override
    public String toString() {
        return describe(header.name() + '/' + command.name(), getHeaderSize());
    }
}
