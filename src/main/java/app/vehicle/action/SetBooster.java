/*
 * Command that sends a BoosterStatus for one Block2 through the session's sendConfiguration and
 * renders as "\nBooster: <name> = <status>". Matching compares only the Block2 reference, so
 * requests for the same booster with different statuses still match.
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.control.SessionTask;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.worker.QueueItem;

public final class SetBooster extends SessionTask {
    private final Block2 booster;
    private final BoosterStatus boosterValue;

    public SetBooster(final Block2 booster, final BoosterStatus boosterValue) {
        this.booster = booster;
        this.boosterValue = boosterValue;
    }

    @Override
    public void execute(ProtocolSession session) {
        session.sendConfiguration(booster, boosterValue);
    }

    @Override
    public final void describe(StringBuilder message) {
        message.append("\nBooster: ");
        message.append(booster.getName());
        message.append(" = ");
        message.append(boosterValue);
    }

    @Override
    public boolean tryMerge(final QueueItem item) {
        if (item instanceof SetBooster) {
            final SetBooster next = (SetBooster) item;
            // boosterValue is left out of the test, and distinct Block2 instances never match
            // because == compares references.
            return booster == next.booster;
        }
        return false;
    }
}
