/*
 * Runnable queued by LocSession.scheduleRead. It writes the default database entry for one vehicle
 * address and hands any IOException to the session's handleIOException instead of letting it leave
 * run.
 */
package app.command.session;

import train.net.protocol.ProtocolAddress;

import java.io.IOException;

class ReadTask implements Runnable {

    final LocSession owner;
    final int address;
    final ProtocolAddress request;

    ReadTask(LocSession owner, int address, ProtocolAddress request) {
        this.owner = owner;
        this.address = address;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // The boolean result of the write is not used here.
            owner.writeDefaultLoc(address, request);
        } catch (IOException ex) {
            owner.handleIOException(ex);
        }
    }
}
