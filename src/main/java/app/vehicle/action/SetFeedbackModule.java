/*
 * Command carrying a module number that it passes to the session's setTimeout, described as
 * "\nFeedback module=<n>".
 */
package app.vehicle.action;

import app.control.ProtocolSession;
import app.control.SessionTask;
import app.worker.QueueItem;

import java.io.IOException;

public final class SetFeedbackModule extends SessionTask {
    private final int module;

    public SetFeedbackModule(final int module) {
        this.module = module;
    }

    @Override
    public void execute(ProtocolSession session) throws IOException {
        // Any IOException from the session propagates to the caller of execute.
        session.setTimeout(module);
    }

    @Override
    protected void describe(StringBuilder message) {
        message.append("\nFeedback module=");
        message.append(module);
    }

    @Override
    public boolean tryMerge(final QueueItem item) {
        if (item instanceof SetFeedbackModule) {
            final SetFeedbackModule next = (SetFeedbackModule) item;
            // This is a plain int comparison: two tasks for module 3 match, while module 3 and
            // module 4 do not.
            return module == next.module;
        }
        return false;
    }
}
