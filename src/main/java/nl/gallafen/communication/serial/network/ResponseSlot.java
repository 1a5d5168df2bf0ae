/*
 * Hands one packet from a producer thread to a thread waiting for a reply with a given command,
 * using this object's monitor. setPacket stores the packet and wakes waiters, and waitFor takes it
 * and empties the slot.
 */
package nl.gallafen.communication.serial.network;

public final class ResponseSlot {

    private Packet packet;

    public ResponseSlot() {
    }

    public synchronized Packet waitFor(Command command, int timeoutMillis) {
        long startTime = System.currentTimeMillis();

        // A packet with another command stays in the slot and is not taken; the wait goes on until
        // the deadline, so with a 200 ms timeout and 150 ms spent, 50 ms remain.
        while (this.packet == null || this.packet.getCommand() != command) {
            long delta = timeoutMillis + startTime - System.currentTimeMillis();
            if (delta <= 0) {
                return null;
            }

            try {
                this.wait(delta);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        Packet result = this.packet;
        this.packet = null;
        return result;
    }

    public synchronized void clear() {
        this.packet = null;
        this.notifyAll();
    }

    public synchronized void setPacket(Packet packet) {
        this.packet = packet;
        this.notifyAll();
    }
}
