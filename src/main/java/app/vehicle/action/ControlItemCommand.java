package app.vehicle.action;

import app.control.SessionTask;
import app.worker.QueueItem;

/**
 * Base class for actions on a control item; any two of them are merged.
 */
public abstract class ControlItemCommand extends SessionTask {
    private final String text;

    public ControlItemCommand(final String text) {
        this.text = text;
    }

    @Override
    protected final void describe(StringBuilder message) {
        message.append("\nControlItem: ");
        message.append(text);
    }

    /**
     * The text and the concrete subclass are ignored, and the method is final so subclasses cannot
     * narrow it.
     */
    @Override
    public final boolean tryMerge(final QueueItem item) {
        return item instanceof ControlItemCommand;
    }
}
