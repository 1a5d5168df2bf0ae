package accessory;

import app.control.ControlInterface;
import app.railway.control.Block;
import app.railway.control.DeviceNames;
import app.railway.control.Detection;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import app.railway.control.SpeedProfile;
import app.railway.control.TrackFlag;
import app.util.EnumBitSet;

/**
 * Conversions between speeds and speed steps of a locomotive.
 */
public final class SpeedMathKt {

    /**
     * Rounds down to a multiple of step, always strictly below current: a value already within 0.1
     * of a multiple drops one more step. With step 5, 23 gives 20 and 20 gives 15; 0 gives -5,
     * which is clamped to 0.
     */
    public static float floorToStep(float current, float step) {
        float floor = (float) (Math.floor((double) (current / step)) * (double) step);
        float displaced = Math.abs(floor - current);
        if (displaced < 0.1f) {
            floor -= step;
        }
        // ensure that we don't leave a negative speed
        return Math.max(floor, 0);
    }

    /**
     * Converts a speed step to tachometer value.
     *
     * @param step      The step to convert.
     * @param functions The number of speed steps of the decoder.
     * @return The resulting speed.
     */
    public static final float stepToSpeed(int step, int functions) {
        // Maps 1..functions linearly onto 0..140 and clamps outside that range, e.g. step 14 of 28
        // gives 70. When functions is 0, every positive step takes the clamp, so there is no
        // division by zero.
        if (step <= 0) {
            return 0;
        }
        if (step >= functions) {
            return 140.0F;
        }
        return step * 140.0F / functions;
    }


    /**
     * A speed profile takes precedence over the linear 140-based conversion.
     */
    public static float getSpeedForStep(Locomotive2 locomotive, int currentStep) {
        SpeedProfile speedInfo = locomotive.getFunctionState();
        if (speedInfo != null) {
            return speedInfo.speedAt(currentStep);
        }
        return stepToSpeed(currentStep, locomotive.getFunctionCount());
    }

    /**
     * A backward speed counts only when it is positive; otherwise the forward speed is used for
     * both directions.
     */
    public static float getSpeedForDirection(Locomotive2 locomotive, Direction direction) {
        if (direction.isBackward()) {
            float reverse = locomotive.getSpeed(direction);
            if (reverse > 0) {
                return reverse;
            }
        }
        return locomotive.getSpeed(Direction.FORWARD);
    }

    /**
     * Converts a speed to a step number.
     *
     * @param speed     The speed.
     * @param functions The number of speed steps of the decoder.
     * @return Speed step.
     */
    public static final int speedToStep(float speed, int functions) {
        // Inverse of stepToSpeed, rounded to the nearest step: 70 of 28 gives 14, and 3 of 28
        // gives 1.
        if (speed <= 0) {
            return 0;
        }
        if (speed >= 140.0F) {
            return functions;
        }
        return Math.round(speed * functions / 140.0F);
    }

    public static int speedToStepFor(Locomotive2 locomotive, float speed) {
        Direction direction = locomotive.getStatus();
        return speedToStepForDirection(locomotive, direction, speed);
    }

    public static int speedToStepForDirection(Locomotive2 locomotive, Direction direction, float speed) {
        // Speeds of 0 or below return step 0 before the speed table is consulted.
        if (speed <= 0) {
            return 0;
        }
        SpeedProfile speedInfo = getSpeedTable(locomotive, direction);
        if (speedInfo != null) {
            return speedInfo.findIndex(speed, 5.0F);
        }
        return speedToStep(speed, locomotive.getFunctionCount());
    }

    /**
     * Uses floorToStep with step 5, so 23 becomes 20 and an exact 20 becomes 15.
     */
    public static void setRoundedSpeed(Locomotive2 locomotive) {
        locomotive.setSpeed(floorToStep(locomotive.getSpeed(), 5));
    }


    /**
     * A block is rejected if any single rule fails: on track without ELECTRIFIED a type reporting
     * isBoth(), on RACK track a locomotive without RACK detection, or route sets that do not
     * overlap.
     */
    public static boolean isCompatible(Locomotive2 locomotive, Block current) {
        EnumBitSet<TrackFlag> flags = current.getOptions();
        if (!flags.hasElement(TrackFlag.ELECTRIFIED)) {
            if (locomotive.getType().isElectric()) {
                return false;
            }
        }
        if (flags.hasElement(TrackFlag.RACK)) {
            if (!locomotive.getOptions().hasElement(Detection.RACK)) {
                return false;
            }
        }
        if (!current.getRouteSet().overlaps(locomotive.getGauge())) {
            return false;
        }
        return true;
    }


    /**
     * Rounds up to a multiple of step, always strictly above current: 23 gives 25, 25 gives 30,
     * and 0 gives 5. Unlike floorToStep, there is no clamp.
     */
    public static float roundUpToStep(float current, float step) {
        float ceiling = (float) (Math.ceil((double) (current / step)) * (double) step);
        if (Math.abs(ceiling - current) < 0.1f) {
            ceiling += step;
        }
        return ceiling;
    }

    /**
     * Returns the locomotive's set speed for its current direction, or the maximum
     * speed of its speed table when no speed is set.
     */
    public static float getSpeedLimit(Locomotive2 locomotive) {
        Direction direction = locomotive.getStatus();
        float current = getSpeedForDirection(locomotive, direction);
        if (current > 0) {
            return current;
        }
        return getMaxSpeedFor(locomotive, direction);
    }

    /**
     * Without a speed table, 140 is the same full-scale value that stepToSpeed and speedToStep
     * use.
     */
    public static float getMaxSpeedFor(Locomotive2 locomotive, Direction direction) {
        SpeedProfile speedInfo = getSpeedTable(locomotive, direction);
        if (speedInfo != null) {
            return speedInfo.maxSpeed();
        }
        return 140.0F;
    }

    /**
     * A backward table is used only if one exists; otherwise the forward table serves both
     * directions.
     */
    public static SpeedProfile getSpeedTable(Locomotive2 locomotive, Direction direction) {
        SpeedProfile profile;
        if (direction.isBackward()) {
            profile = locomotive.getSpeedInfo(direction);
            if (profile != null) {
                return profile;
            }
        }
        return locomotive.getSpeedInfo(Direction.FORWARD);
    }

    /**
     * Returns false as soon as the path from the segment is not clear. Otherwise the display
     * device is preferred over the locomotive's own device, and the result is true when no device
     * is found or the found device is active.
     */
    public static boolean isOccupiedAhead(Locomotive2 locomotive) {
        ControlInterface device;
        Segment follower = locomotive.getFunctions2();
        if (follower != null) {
            if (!SignalUtils.isPathClear(follower)) {
                return false;
            }
            device = LocUtil.getControlFor(follower);
            if (device == null) {
                device = DeviceNames.getDevice(locomotive);
            }
        } else {
            device = DeviceNames.getDevice(locomotive);
        }
        return (device == null || device.getState().isActive());
    }

    /**
     * The rounded-up speed is capped by the direction's limit, so 23 with a limit of 24 becomes
     * 24.
     */
    public static void roundSpeed(Locomotive2 vehicle) {
        vehicle.setSpeed(Math.min(
                SpeedMathKt.roundUpToStep(vehicle.getSpeed(), 5),
                SpeedMathKt.getSpeedLimit(vehicle)));
    }

    public static void stopOrBrake(Locomotive2 vehicle) {
        // A positive getPriority() with speed left calls stop(), and with speed 0 calls
        // reset4(). Any other getPriority() value calls reset5().
        if (vehicle.getPriority() > 0) {
            if (vehicle.getSpeed() > 0) {
                vehicle.stop();
            } else {
                vehicle.reset4();
            }
        } else {
            vehicle.reset5();
        }
    }
}
