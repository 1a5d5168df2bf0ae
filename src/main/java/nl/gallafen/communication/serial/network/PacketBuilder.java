/*
 * Assembles outgoing packet bytes in one growable stream. startPacket resets the stream and writes
 * the command and index header, the write methods append big-endian integers and zero-terminated
 * UTF-8 strings, and build copies everything into a Packet. The stream is reused, so startPacket
 * must come before each new packet or the old bytes stay in front.
 */
package nl.gallafen.communication.serial.network;

import app.discovery.PeerInfo;
import app.project.Version;
import app.text.TextCharset;
import app.util.Platform;
import app.util.PlatformInfo;

import java.io.ByteArrayOutputStream;

public final class PacketBuilder {
    private final ByteArrayOutputStream stream;
    
    private PacketBuilder(ByteArrayOutputStream stream) {
        this.stream = stream;
    }
    
    public static PacketBuilder newBuilder(int initialCapacity) {
        return new PacketBuilder(new ByteArrayOutputStream(initialCapacity));
    }
    
    public Packet build() {
         return new Packet(stream.toByteArray());
    }
    
    /**
     * The high 32 bits go first, so the long is written big-endian across eight bytes.
     */
    public final PacketBuilder writeLong(long l) {
        writeInt((int) (l >> 32));
        return writeInt((int) l);
    }
    
    public final PacketBuilder writeString(String text) {
        // A null or empty string still gets the single zero terminator, which PacketCursor reads
        // back as an empty string.
        if (text != null && text.length() != 0) {
            byte[] data = TextCharset.UTF8.encode(text);
            
            this.stream.write(data, 0, data.length);
        }
        
        // Write a 0 terminator
        this.stream.write(0);
        
        return this;
    }
    
    /**
     * A null version is sent as one 0xFF byte; otherwise five bytes follow: major, minor and patch
     * as one byte each, then build as two bytes.
     */
    public void writePinInfo(Version version) {
        if (version == null) {
            writeByte(0xFF);      
        } else {
            writeByte(version.getMajor());
            writeByte(version.getMinor());
            writeByte(version.getPatch());
            writeShort(version.getBuild());
        }        
    }
    
    /**
     * This field order is the wire order a reader must follow: name, address, version, time,
     * settings, then status.
     */
    public final void writeConfig(PeerInfo info) {
        this.writeString(info.getName());   
        this.writeString(info.getAddress());
        this.writePinInfo(info.getVersion());
        this.writeLong(info.getTime());      
        this.writeSettings(info.getSettings());    
        this.writeRange(info.getStatus());
    }   
    
    public void writeSettings(Platform settings) {        
        this.writeString(settings.getName()); 
        this.writeLong(settings.getTimestamp());        
        this.writeString(settings.getDescription());      
    }
    
    public void writeRange(PlatformInfo metaData) {        
        this.writeString(metaData.getLabel());
        this.writeString(metaData.getVersion());
        this.writeString(metaData.getVendor());        
    }
            
    public void startPacket(Command command, int index) {
        stream.reset();
        
        // ByteArrayOutputStream.write keeps only the low 8 bits, matching what writeByte does
        // explicitly.
        stream.write(command.getValue());
        stream.write(index);
    }
    
    /**
     * Write a single byte to the stream (lower 8 bits of i).
     */
    public final PacketBuilder writeByte(int i) {
        stream.write(i & 0xFF);
        
        return this;
    }
    
    /**
     * Write an integer to the stream, most significant byte first.
     */
    public final PacketBuilder writeInt(int i) {
        // Unsigned shifts bring each wanted byte into the low 8 bits, and write drops the rest.
        stream.write(i >>> 24);
        stream.write(i >>> 16);
        stream.write(i >>> 8);
        stream.write(i);
        
        return this;
    }
    
    /**
     * Only the low 16 bits of i are sent, big-endian, so 0x12345 goes out as 0x23 then 0x45.
     */
    public final PacketBuilder writeShort(int i) {
        stream.write(i >>> 8);
        stream.write(i);
        
        return this;
    }
}
