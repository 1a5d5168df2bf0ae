/*
 * Holds an on/off flag for a vehicle control and lets it be switched off either at once or after a
 * delay on the owner's scheduler. Subclasses implement applyState, which runs while the object
 * lock is held. setActive cancels any pending delayed switch-off, so an explicit change overrides
 * a scheduled one. run is the delayed task and does nothing if the flag is already off.
 */
package accessory;

import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.railway.control.VehicleControl;

public abstract class DelayedToggle<V extends VehicleControl> implements Runnable {
    private boolean active;
    private Cancelable pending;
    private final V owner;

    protected abstract void applyState(boolean z);

    public DelayedToggle(V v) {
        this.owner = v;
    }

    private void cancelPending() {
        Cancelable cancelable = this.pending;
        if (cancelable != null) {
            cancelable.cancel(false);
            this.pending = null;
        }
    }

    public V getOwner() {
        return this.owner;
    }

    /**
     * Has no effect while inactive. With true, the switch-off is scheduled after a delay of 500.
     * With false, it happens now and any pending task is cancelled.
     */
    public synchronized void scheduleOff(boolean z) {
        if (this.active) {
            if (z) {
                Scheduler scheduler = this.owner.getSide();
                // Without a scheduler, the switch-off runs immediately on the caller's thread
                // through run.
                if (scheduler != null) {
                    this.pending = scheduler.schedule(this, 500L);
                } else {
                    run();
                }
            } else {
                this.active = false;
                cancelPending();
                applyState(false);
            }
        }
    }

    public synchronized void setActive(boolean z) {
        // Setting the value the flag already has does nothing. applyState is not repeated, and a
        // pending switch-off stays scheduled.
        if (this.active != z) {
            this.active = z;
            cancelPending();
            applyState(z);
        }
    }

    @Override
    public synchronized void run() {
        if (this.active) {
            this.active = false;
            applyState(false);
        }
    }
}
