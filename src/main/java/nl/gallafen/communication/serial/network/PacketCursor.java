/*
 * Reads a packet's payload in order, keeping a position counted from the first payload byte and
 * moving it past each byte or zero-terminated string it returns.
 */
package nl.gallafen.communication.serial.network;

public final class PacketCursor {
    
    private int position;
    private final Packet packet;
    
    public PacketCursor(Packet packet) {
        this.position = 0;
        this.packet = packet;
    }
    
    public int readByte() {
        return this.packet.getPayloadByte(this.position++);
    }
    
    public String readString() {
        int position = this.position;
        
        int length = this.packet.stringLength(position);
        
        if (length == 0) {
            ++this.position;
            
            return "";
        }
        
        // Adding length + 1 also steps over the zero terminator.
        this.position += length + 1;
        
        return this.packet.decodeString(position, length);
    }
}
