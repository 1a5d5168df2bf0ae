/*
 * A byte queue shared by a writing thread and a reading thread. write and writePacket append at
 * writePos, read blocks until bytes exist and consumes from readPos, and takePacket drains
 * everything at once into a new packet. All access goes through the object's monitor and writers
 * wake one waiting reader. close wakes a reader, which then gets -1, and later writes do nothing.
 */
package nl.gallafen.communication.serial.network;

public final class SerialBuffer {        
    
    private volatile boolean closed;
    
    private byte[]  buffer;
    private int     readPos;
    private int     writePos;
    
    public SerialBuffer(int capacity) {
        this.buffer = new byte[capacity];
        
        this.readPos     = 0;
        this.writePos    = 0;
    }
    
    /**
     * Three cases: enough room already follows writePos; enough room once unread bytes are shifted
     * to index 0; otherwise a new array of twice the size or unread plus needed, whichever is
     * larger. With capacity 8, readPos 3, writePos 8 and 4 needed, 0 + 3 falls short, so a 16-byte
     * array takes the 5 unread bytes.
     */
    private synchronized void ensureCapacity(int available) {
        int bufferSize  = this.buffer.length;
        int space       = bufferSize - this.writePos;
        
        if (space >= available) {
            return;
        }
        
        int readPos = this.readPos;
        
        if (readPos > 0 && (space + readPos) >= available) {            
            System.arraycopy(this.buffer, readPos, this.buffer, 0, this.writePos - readPos);
            
            this.readPos  = 0;
            this.writePos -= readPos;
            return;
        }
        
        int size = this.writePos - readPos;
        
        byte[] newBuffer = new byte[Math.max(bufferSize * 2, available + size)];
        
        System.arraycopy(this.buffer, readPos, newBuffer, 0, size);
        
        this.buffer   = newBuffer;
        this.readPos  = 0;
        this.writePos = size;
    }
    
    public synchronized int available() {
        return this.writePos - this.readPos;
    }
    
    public synchronized int read(byte[] buffer, int offset, int len) {
        if (len == 0) {
            return 0;
        }
        
        // Returns as soon as any byte is there, possibly fewer than len; -1 comes only after
        // close.
        while (!isClosed()) {
            int available  = this.available();
            
            if (available > 0) {                
                int l = Math.min(available, len);
                
                int start = this.readPos;
                
                System.arraycopy(this.buffer, start, buffer, offset, l);
                
                start += l;
                // Once the reader catches up, both positions go back to 0, so the next write
                // starts at the array front without shifting.
                if (start == this.writePos) {
                    this.readPos  = 0;
                    this.writePos = 0;
                } else {
                    this.readPos = start;
                }
                
                return l;
            }
            
            try {
                this.wait(500);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return -1;
    }
    
    /**
     * Takes every unread byte as the payload, whatever command is given, then empties the buffer;
     * command1 and index only fill the header.
     */
    public synchronized Packet takePacket(Command command1, int index) {
        int payloadLen = this.writePos - this.readPos;
        
        Packet p = Packet.createFromBuffer(command1, index, buffer, readPos, payloadLen);
        
        this.readPos  = 0;
        this.writePos = 0;
        
        return p;
    }    
    
    public synchronized void writePacket(Packet packet) {
        if (isClosed()) {
            return;
        }
        
        int len = packet.payloadLength();
        
        this.ensureCapacity(len);
        
        // Only the payload is copied; the packet's command and index bytes are not kept.
        packet.readInto(0, this.buffer, this.writePos, len);
               
        this.writePos += len;
        
        notify();
    }
    
    public void close() {
        this.closed = true;
        
        synchronized(this) {
            // Unread data is discarded on close.
            this.readPos  = writePos  = 0;
            
            this.notify();
        }
    }
    
    public synchronized void write(byte[] data, int offset, int len) {
        if (isClosed()) {
            return;
        }
        
        this.ensureCapacity(len);
        
        System.arraycopy(data, offset, this.buffer, this.writePos, len);
        
        this.writePos += len;
        
        this.notify();
    }
    
    public boolean isClosed() {
        return this.closed;
    }
}
