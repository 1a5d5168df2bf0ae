/*
 * Booster driven by a feedback source and a relay, each watched through its own event adapter.
 * When the RELAY or FEEDBACK property changes, the matching adapter is swapped from the old object
 * to the new one. Every status change funnels through setState2. Without an owner it is applied
 * locally through hasStatus, which also applies the signal aspect on change. With an owner it is
 * forwarded to that listener, and only if the status differs. dispose clears both adapters before
 * the inherited cleanup.
 */
package accessory;

import app.railway.control.AccessoryProperty;
import app.railway.control.AccessoryState;
import app.railway.control.BoosterStatus;
import app.railway.control.Controller;
import app.railway.control.RollingStock;
import app.railway.control.TaskHolder;

public final class FeedbackRelay extends Booster {

    private final AccessoryEventAdapter feedbackHelper = new AccessoryEventAdapter(
            new HandlerAdapter(this)
    );

    private final BlockEventAdapter relayHelper = new BlockEventAdapter(
            new ReceiverAdapter(this)
    );

    private void onFeedbackChanged(final RollingStock oldFeedback,
            final RollingStock newFeedback) {
        // Moves adapter listening from the old feedback to the new one.
        feedbackHelper.swap(oldFeedback, newFeedback);
        // Alarm follows the new feedback's previous state; with no feedback the status becomes ON.
        setAlarm(newFeedback != null ? newFeedback.getPreviousState().isOn() : false);
    }

    private void onRelayChanged(final TaskHolder oldRelay,
            final TaskHolder newRelay) {
        relayHelper.swap(oldRelay, newRelay);
    }

    private void setState2(final BoosterStatus state) {
        // Reads owner once, so the null check and the callback use the same listener.
        final BoosterListener listener = owner;
        if (listener == null) {
            // No owner: the status is applied locally.
            hasStatus(state);
        } else if (getStatus() != state) {
            // With an owner, it decides; an unchanged status is not reported.
            listener.onStateChanged(this, state);
        }
    }

    protected void onStatus(final AccessoryState state) {
        // Accessory states are only used while no feedback is assigned, so a feedback source takes
        // precedence.
        if (getRollingStock() == null) {
            final BoosterStatus newState = SignalUtils.toAspect(state);
            // States whose aspect has no code are ignored.
            if (newState.hasCode()) {
                setState2(newState);
            }
        }
    }

    void onTargetRemoved(final Controller target) {
        // Clears the relay only if the removed controller is the current one.
        if (target == getTask()) {
            setTask((TaskHolder) null);
        }
    }

    @Override
    protected void firePropertyChanged(final AccessoryProperty property,
            final Object value) {
        if (property == AccessoryProperty.RELAY) {
            // The event value is passed as the previous relay and getTask() as the current one.
            onRelayChanged((TaskHolder) value, getTask());
        } else if (property == AccessoryProperty.FEEDBACK) {
            onFeedbackChanged((RollingStock) value, getRollingStock());
        }
        // Inherited notification runs after the adapters are updated.
        super.firePropertyChanged(property, value);
    }

    @Override
    public boolean hasStatus(final BoosterStatus state) {
        final boolean changed = super.hasStatus(state);
        if (changed) {
            // The aspect is applied only when the inherited call reports a change.
            SignalUtils.applyAspect(this, state);
        }
        return changed;
    }

    @Override
    public void dispose() {
        // Both adapters stop listening before the inherited dispose runs.
        feedbackHelper.clearListeners();
        relayHelper.clearListeners();
        super.dispose();
    }

    void onFeedbackRemoved(final RollingStock removed) {
        // Clears the feedback only if the removed one is the current one.
        if (removed == getRollingStock()) {
            setRollingStock((RollingStock) null);
        }
    }

    protected void setAlarm(final boolean alarm) {
        // true maps to ALARM, false to ON.
        setState2(alarm ? BoosterStatus.ALARM : BoosterStatus.ON);
    }

    public FeedbackRelay(final String id, final String description) {
        super(id, description);
    }

}
