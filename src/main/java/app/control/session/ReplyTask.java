/*
 * Deferred write of a given function-state bit vector for one locomotive through the owning
 * station. Runnable cannot throw IOException, so a failed write goes to the owner's
 * handleIOException instead.
 */
package app.control.session;

import app.railway.control.BitVector;
import app.railway.control.Locomotive;

import java.io.IOException;

class ReplyTask implements Runnable {
    final AbstractStation owner;
    final Locomotive request;
    final BitVector reply;

    ReplyTask(AbstractStation owner, Locomotive loco, BitVector state) {
        this.owner = owner;
        this.request = loco;
        this.reply = state;
    }

    @Override
    public void run() {
        try {
            this.owner.writeFunctionGroups(this.request, this.reply);
        } catch (IOException e) {
            this.owner.handleIOException(e);
        }

    }
}
