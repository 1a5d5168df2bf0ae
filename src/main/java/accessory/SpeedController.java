/*
 * Ramps a vehicle's step (read with getPriority, written with setPriority) toward a target, one
 * StepPlan entry at a time, timing each step with the owner's scheduler. start either applies the
 * target at once or builds a plan and calls update. update applies the plan's next step and
 * schedules tick after that step's delay; when the plan yields the target or no step, it stops and
 * sets the target directly. A targetStep of -1 means idle. timer, targetStep and the plan are
 * guarded by this object's monitor, and the optional DelayedToggle is told the ramp direction and
 * about timer cancellation.
 */
package accessory;

import app.railway.control.Cancelable;
import app.railway.control.IndexedTable;
import app.railway.control.Scheduler;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.VehicleControl;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SpeedController<V extends VehicleControl> {

    private static Logger   logger  = Logger.getLogger(SpeedController.class.getName());
    private final V         owner;
    private final Runnable  tick;
    /**
     * -1 means no ramp is active, which makes update return at once.
     */
    private int             targetStep = -1;
    private Cancelable      timer;
    private StepPlan        currentValue = StepPlan.EMPTY;
    private final DelayedToggle<V>  listener;

    public SpeedController(V owner) {
        this(owner, null);
    }

    public SpeedController(V owner, DelayedToggle<V> listener) {
        this.owner = owner;
        this.tick = new TaskRunner(this);
        this.listener = listener;
    }

    /**
     * Reaching the target calls stop, which resets targetStep, so -1 is returned and update does
     * nothing further.
     */
    private synchronized int checkStep(int current) {
        if (targetStep == current) {
            stop();
        }
        return targetStep;
    }

    private synchronized void setTarget(int target, StepPlan value) {
        // The old timer is cancelled before targetStep changes, so scheduleOff still sees the
        // previous target.
        cancelTimer();
        targetStep = target;
        currentValue = value;
    }

    /**
     * A speed of 0, or already being at the target, gives EMPTY. Speeding up uses getDecoderConfig
     * and slowing down uses getConfig. A NaN speed leaves the plan unscaled; otherwise it is
     * scaled by speed times the shape factor, e.g. speed 0.5 with factor 2 scales by 1.0.
     */
    private StepPlan computeTarget(int target, float speed) {
        if (speed == 0f) {
            return StepPlan.EMPTY;
        }
        int current = owner.getPriority();
        if (current == target) {
            return StepPlan.EMPTY;
        }
        StepPlan value;
        if (target > current)
            value = owner.getDecoderConfig();
        else
            value = owner.getConfig();
        if (!Float.isNaN(speed)) {
            SpeedProfile functionState = owner.getFunctionState();
            value = value.scale(speed * owner.getShape().getFactor(), current, target, functionState);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(value.toString());
            }
        }
        return value;
    }

    /**
     * Replaces any pending timer; without a scheduler no tick is scheduled, so the ramp stays at
     * the step just applied.
     */
    private synchronized void scheduleTick(int delay) {
        if (timer != null)
            timer.cancel(false);
        Scheduler scheduler = owner.getSide();
        if (scheduler != null)
            timer = scheduler.schedule(tick, delay);
        else
            timer = null;
    }

    private void applyStep(int step) {
        owner.setPriority(step);
    }

    /**
     * The timer is cleared under the lock and the listener is called after it. When cancelTimer is
     * reached from stop or setTarget, the monitor is still held, because both of those are
     * synchronized.
     */
    private void cancelTimer() {
        boolean hasTimer;
        synchronized (this) {
            if (timer != null) {
                timer.cancel(false);
                timer = null;
                hasTimer = true;
            } else {
                hasTimer = false;
            }
        }
        if (hasTimer && listener != null) {
            listener.scheduleOff(targetStep == 0);
        }
    }

    private synchronized StepPlan getTarget() {
        return currentValue;
    }

    public synchronized void stop() {
        cancelTimer();
        targetStep = -1;
        currentValue = StepPlan.EMPTY;
    }

    void update() {
        int current = owner.getPriority();
        int target = checkStep(current);
        if (target == -1) {
            return;
        }
        IndexedTable table = owner.getFunctions();
        // When a "direct" function exists and its bit is set in the speed profile, the ramp is
        // skipped and the target is applied at once.
        int engineIndex = table.indexOf("direct");
        if (engineIndex < 0 || !owner.getSpeedProfile().getBit(engineIndex)) {
            StepPlan.DecoderStep firstStep = null;
            if (current == 0) {
                engineIndex = table.indexOf("sound.engine");
                if (engineIndex >= 0) {
                    // The engine sound function's index value serves as the delay for step 1.
                    int delay = table.get(engineIndex).getIndex();
                    if (delay > 0 && owner.getSpeedProfile().getBit(engineIndex)) {
                        // step 1 first, then wait the engine sound delay
                        firstStep = new StepPlan.DecoderStep(1, delay);
                    }
                }
            }
            if (firstStep == null) {
                SpeedProfile profile = owner.getFunctionState();
                if (profile != null) {
                    if (current == 0) {
                        // continue just below the profile's start step
                        current = Math.max(profile.getStart() - 2, 0);
                    } else if (target == 0 && current < profile.getStart()) {
                        // stopping from below the start step: continue from step 1
                        current = 1;
                    }
                }
                firstStep = getTarget().stepAt(current, target);
                if (listener != null) {
                    // Tells the listener whether this is a slow-down, that is, current above
                    // target.
                    listener.setActive(current > target);
                }
            }
            if (firstStep != null) {
                int step = firstStep.getStep();
                // A plan step equal to the target, or no step at all, falls through to stop and
                // apply the target directly.
                if (step != target) {
                    applyStep(step);
                    scheduleTick(firstStep.getDelay());
                    return;
                }
            }
        }
        stop();
        applyStep(target);
    }

    public void start(int target, float speed) {
        // A negative target, a non-positive speed or a target equal to the last reported step
        // skips the ramp (the step is applied at once). A NaN speed passes this test and ramps
        // unscaled.
        if (target < 0 || speed <= 0f || target == owner.getPriority()) {
            // Any running ramp is cancelled before the step is set directly; a negative target is
            // applied as it stands.
            stop();
            applyStep(target);
        } else {
            StepPlan value = computeTarget(target, speed);
            // setTarget cancels any earlier ramp, then update applies the first step right away on
            // the calling thread.
            setTarget(target, value);
            update();
        }
    }

    public void onFinished() {
    }
}
