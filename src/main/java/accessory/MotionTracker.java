/*
 * Turns speed-step changes into smooth position updates of a vehicle. onSpeed cancels any periodic
 * task and converts the step into metres per second. It then moves the vehicle for the time
 * elapsed since the last update. If the vehicle reports a positive priority step, it schedules a
 * repeating task at the interval needed to cover 1 cm. lastNanos and pendingTask are shared
 * between onSpeed and the scheduled SpeedRunnable, which is why both are atomic.
 */
package accessory;

import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.railway.control.VehicleControl;
import app.util.LengthUnit;
import app.util.SpeedUnit;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MotionTracker<V extends VehicleControl> {

    private final V owner;

    private final AtomicLong lastNanos = new AtomicLong(System.nanoTime());

    private final AtomicReference<Cancelable> pendingTask = new AtomicReference<Cancelable>();

    private void cancelPendingTask(final Cancelable task) {
        // getAndSet keeps at most one pending task; the replaced one is cancelled.
        final Cancelable old = this.pendingTask.getAndSet(task);
        if (old != null) {
            old.cancel(false);
        }
    }

    private boolean scheduleDelay(final int delayMs, final double speed) {
        final Scheduler scheduler = owner.getSide();
        // No scheduler: nothing is scheduled and the caller is told so.
        if (scheduler == null) {
            return false;
        }

        final SpeedRunnable task = new SpeedRunnable(this, speed);

        cancelPendingTask(
                scheduler.scheduleAtFixedRate(task, delayMs, delayMs)
        );
        return true;
    }

    private double calcSpeed(final int speedStep) {
        final float speed0 = readSpeed(owner, speedStep);
        // A zero step yields 0 without reading the scale factor.
        if (speed0 == 0.0f) {
            return 0.0;
        } else {
            final double scale = owner.getShape().getFactor();
            // Model speed divided by the scale factor: with factor 87, 8.7 m/s becomes 0.1 m/s.
            return (double) SpeedUnit.DEFAULT_UNIT.toMetersPerSecond(speed0) / scale;
        }
    }

    protected abstract float readSpeed(V owner, int speedStep);

    protected boolean accepts(V vehicle) {
        return true;
    }

    /**
     * Calculate delay between every 1cm.
     * @param speed  speed in m/s
     * @return delay, in ms, or 0 if speed has zero value.
     */
    private int calcDelayMs(final double speed) {
        if (speed == 0) {
            return 0;
        } else {
            final double distance = LengthUnit.CM.toMeters(1.0f); //1cm
            // 0.05 m/s gives 0.01 / 0.05 * 1000 = 200 ms. Above 10 m/s the cast truncates to 0, so
            // no task is scheduled.
            return (int) (distance / speed * 1000 /* ms */);
        }
    }

    final void accumulateDistance(double speed) {

        final long now = System.nanoTime();
        // The timestamp is advanced before the early returns, so a zero-speed or rejected interval
        // is never added later.
        final long prev = this.lastNanos.getAndSet(now);

        if (speed == 0) {
            return;
        }

        if (!accepts(owner)) {
            return; //not allowed
        }

        final long diff = now - prev;//ns
        // A non-positive interval is logged and skipped.
        if (diff <= 0) {
            logger.warning("Negative time " + diff);
            return;
        }

        // 0.1 m/s over 500,000,000 ns gives 0.05 m.
        final double dist = speed * diff * 1e-9 /* nanoseconds */;
        // The parameter is reused to hold the signed distance, negative when the vehicle runs
        // backward.
        speed = owner.getStatus().isBackward() ? -dist : dist;
        owner.moveSmooth(speed, diff, true);
    }

    private static Logger logger = Logger.getLogger(MotionTracker.class.getName());

    public MotionTracker(V owner) {
        this.owner = owner;
    }

    public final void cancel() {
        cancelPendingTask(null);
    }

    public final void onSpeed(final int speed) {
        // Stops the previous periodic update before the new speed takes effect.
        cancelPendingTask(null);
        final double speedInMeters = calcSpeed(speed);
        // The elapsed interval is charged at the new speed.
        accumulateDistance(speedInMeters);

        // Only a positive value starts periodic updates.
        final int decoderSpeed = owner.getPriority();
        if (decoderSpeed > 0) {
            final double decoderSpeedInMeters = calcSpeed(decoderSpeed);
            final int delayMs = calcDelayMs(decoderSpeedInMeters);
            if (delayMs > 0) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Delay " + delayMs + " ms for decoderSpeed " +
                            decoderSpeed + ", modelspeed=" + decoderSpeedInMeters + " m/s");
                }
                //schedule periodic distance updates
                if (scheduleDelay(delayMs, decoderSpeedInMeters)) {
                    return;
                }
            }
        }
    }

}
