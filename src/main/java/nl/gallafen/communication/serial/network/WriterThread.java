/*
 * A thread whose body is the writer's writeLoop, so PacketWriter.start sends packets away from the
 * caller's thread.
 */
package nl.gallafen.communication.serial.network;

class WriterThread extends Thread {

    final PacketWriter writer;

    WriterThread(PacketWriter writer, String name) {
        super(name);

        this.writer = writer;
    }

    @Override
    public void run() {

        this.writer.writeLoop();
    }
}
