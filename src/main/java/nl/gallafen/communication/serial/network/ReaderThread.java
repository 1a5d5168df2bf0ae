/*
 * A thread whose body is the reader's readLoop, so PacketReader.start reads away from the caller's
 * thread.
 */
package nl.gallafen.communication.serial.network;

class ReaderThread extends Thread {
    
    final PacketReader reader;
    
    ReaderThread(PacketReader reader, String name) {
        super(name);
        
        this.reader = reader;
    }
    
    @Override
    public void run() {
        this.reader.readLoop();
    }
}
