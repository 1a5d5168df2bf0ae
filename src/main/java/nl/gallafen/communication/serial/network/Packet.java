/*
 * Holds one serial packet as a byte array: byte 0 is the command code, byte 1 an index, and the
 * rest is payload. The factory methods build that layout, and the payload accessors add 2 to every
 * offset so callers count from the first payload byte. Strings in the payload are zero-terminated
 * UTF-8, as PacketBuilder.writeString writes them and PacketCursor walks them.
 */
package nl.gallafen.communication.serial.network;

import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

public final class Packet extends BinaryMessage {
    
    protected Packet(byte[] data) {
        super(data);
    }
    
    /**
     * Header-only packet with an empty payload; command code and index each keep only their low 8
     * bits, so index 300 is stored as 44.
     */
    public static Packet create(Command command, int index) {
        byte[] data = new byte[] {(byte) command.getValue(), (byte) index };
        
        return new Packet(data);
    }
    
    public static Packet createFromBuffer(Command command, int index, byte[] buffer, int offset, int payloadLen) {
        
        // The caller must keep offset plus payloadLen within buffer, or arraycopy throws before
        // any packet is made.
        int count = 2 + payloadLen;
        
        byte[] data = new byte[count];
        
        data[0] = (byte) command.getValue();
        data[1] = (byte) index;
        
        System.arraycopy(buffer, offset, data, 2, payloadLen);
        
        return new Packet(data);
    }
    
    public static Packet createWithArgs(Command command, int index, int ... args) {
        int count = 2 + args.length;
        
        byte[] data = new byte[count];
        
        data[0] = (byte) command.getValue();
        data[1] = (byte) index;
        
        for (int i = 0; i < args.length; ++i) {
            // Each argument keeps only its low byte, so 0x1234 is stored as 0x34.
            data[2+i] = (byte) args[i];
        }
        
        return new Packet(data);
    }
    
    /**
     * Read len payload bytes from start as a UTF-8 string.
     */
    public String decodeString(int start, int len) {
        if (len <= 0) {
            return "";
        }
        
        byte[] data = new byte[len];
        
        readInto(start , data, 0, len);
        
        return TextCharset.UTF8.decode(data);      
    }
    
    public void readInto(int srcOffset, byte[] dst, int dstOffset, int len) {
        copyOut(2 + srcOffset, dst, dstOffset, len);
    }
    
    public int payloadLength() {
        return count() - 2;
    }
    
    public int getIndex() {
        return getUnsignedByte(1);
    }
    
    public Command getCommand() {
        return Command.fromValue(getUnsignedByte(0));
    }
    
    public int getPayloadByte(int index) {
        return getUnsignedByte(index + 2);
    }
    
    public String readString(int start) {
        return decodeString(start, stringLength(start));
    }
    
    /**
     * Counts the bytes from payload offset start up to the first zero byte, without the zero
     * itself; with no terminator it runs to the packet end. For a payload 'a', 'b', 0, 'c' and
     * start 0 the result is 2.
     */
    public int stringLength(int start) {
        int max    = count();
        
        start += 2;
        
        for (int i = start; i < max; ++i) {
            if (getUnsignedByte(i) == 0) {
                return i - start;
            }
        }
        
        return max - start;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        int count = this.payloadLength();
        
        builder.append("Serial(");
        builder.append(count);
        builder.append(") : ");
        
        this.appendRange(builder, 2, count);
        
        return builder.toString();
    }
}
