/*
 * Deferred change of one function bit on a locomotive, written through the owning station.
 */
package app.control.session;

import app.railway.control.Locomotive;

import java.io.IOException;

class RequestTask implements Runnable {
    final AbstractStation owner;
    final Locomotive request;
    final int address;
    final boolean enabled;

    RequestTask(AbstractStation owner, Locomotive request, int address, boolean enabled) {
        this.owner = owner;
        this.request = request;
        this.address = address;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            // The new vector is built from the speed profile when the task runs, not when it is
            // created, so only the bit at address changes from the current profile. An IOException
            // goes to the owner's handler.
            this.owner.writeFunctionGroups(this.request, this.request.getSpeedProfile().withBit(this.address, this.enabled));
        } catch (IOException e) {
            this.owner.handleIOException(e);
        }
    }
}
