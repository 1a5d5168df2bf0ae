/*
 * Delayed executor for pending actions: it derives each action's delay and, when the action runs,
 * applies its state to the controller.
 */
package app.railway.control;

public abstract class RequestHandler extends DelayedListExecutor<PendingAction> {

    protected RequestHandler(ChangeListener2 listener) {
        super(listener);
    }

    @Override
    public final int computeDelay(PendingAction action, boolean migrated) {
        // A zero delay is replaced by the subclass default only for migrated actions. For example,
        // delay 0 with migrated true and a default of 250 gives 250; delay 0 with migrated false
        // stays 0.
        int delay = action.getDelay();
        if (delay == 0 && migrated) {
            delay = getDefaultDelay();
        }
        return delay;
    }

    @Override
    public final boolean runItem(PendingAction action, Scheduler queue) {
        Controller track = action.getTrack();
        StateValue state = action.getState();
        // Unless releasable, returns false without switching when the controller already has, or
        // is already heading to, the requested state.
        if (!isReleasable() && (track.getState().equals(state) || track.getTargetState().equals(state))) {
            return false;
        }
        // Switches the accessory (owner -> interface, as AbstractAccessory.applyState), so an
        // activated track route moves its items.
        track.applyState(state);
        return true;
    }

    protected abstract int getDefaultDelay();

    protected abstract boolean isReleasable();

}
