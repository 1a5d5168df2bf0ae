/*
 * Sends queued packets on its own thread, framing each with a four-byte big-endian length before
 * its bytes and flushing after every packet. writeLoop pulls packets through takeNext, which
 * rechecks the empty queue every half second. A write failure closes the given Closeable but does
 * not stop the loop.
 */
package nl.gallafen.communication.serial.network;

import app.util.DequeList;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;

public final class PacketWriter {
    
    private final OutputStream output;
    private final Thread thread;
    private final Closeable closeable;
    private final Queue<Packet> queue;
    
    private volatile boolean closed;
    
    public PacketWriter(OutputStream output, int bufferSize, Closeable closeable) {
        this.output = new BufferedOutputStream(output, bufferSize);
        
        this.queue = DequeList.withCapacity(16);
        
        this.thread = new WriterThread(this, "Serial packet writer");
        
        this.thread.setPriority(Thread.NORM_PRIORITY + 3);
        
        this.closeable = closeable;
    }
    
    public PacketWriter(OutputStream output, Closeable closeable) {
        this(output, 4096, closeable);
    }    
    
    /**
     * Returns null only after closed is set; while running, it checks the queue again at least
     * every 500 ms.
     */
    private synchronized Packet takeNext() {        
        while(!isStopped()) {
            Packet m = this.queue.poll();
            
            if (m != null) {
                return m;
            }
            
            try {
                this.wait(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        return null;
    }
    
    
    /**
     * closed is set before the interrupt so takeNext sees it on waking and returns null; packets
     * still queued are dropped.
     */
    public void stop() {
        this.closed = true;
        
        this.thread.interrupt();
        
        this.queue.clear();
    }
    
    void writePacket(Packet packet) {
        // Locking on output keeps one frame's length and bytes together if more than one thread
        // calls writePacket.
        synchronized (this.output) {
            try {
                int count = packet.count();
                      
                // write keeps the low 8 bits of each value, so these four calls send count
                // big-endian, the header PacketReader expects.
                this.output.write(count >>> 24);
                this.output.write(count >>> 16);
                this.output.write(count >>>  8);        
                this.output.write(count);

                packet.writeTo(this.output);
                
                this.output.flush();
                
            } catch (IOException e) {            
                try {
                    this.closeable.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    public boolean isStopped() {
        return this.closed;
    }
    
    void writeLoop() {
        while(!isStopped()) {
            Packet p = takeNext();            
            
            if (p != null) {
                this.writePacket(p);
            }
        }
    }
    
    public void start() {
        this.thread.start();
    }      
}
