package app.railway.control;

import app.util.EnumBitSet;
import app.util.SpeedUnit;

public interface Hub {
    /**
     * All three sets are shared interface constants. ROUTE_CLASS and STATE_CLASS start empty, and
     * MODE starts with only DETECT_GHOST.
     */
    public static final EnumBitSet<ControlOption2> ROUTE_CLASS = EnumBitSet.noneOf(ControlOption2.class);
    public static final EnumBitSet<ControlOption> MODE = EnumBitSet.of(ControlOption.DETECT_GHOST);
    public static final EnumBitSet<CarOption> STATE_CLASS = EnumBitSet.noneOf(CarOption.class);

    /**
     * Returns the options set.
     */
    EnumBitSet<ControlOption2> getRouteClass();

    Gauge getGauge();

    /**
     * Returns the unit of speed.
     */
    SpeedUnit getSpeedUnit();

    /**
     * Returns the power settings.
     */
    TrainSpeeds getTrainSpeeds();

    /**
     * Gets the control options set.
     */
    EnumBitSet<ControlOption> getMode();

    /**
     * Returns the options set.
     */
    EnumBitSet<CarOption> getStateClass();

    Scheduler getScheduler();

    /**
     * Returns electrical settings.
     */
    Scale getScale();

    /**
     * Whether a block's trailing side counts for its stop by distance. The settings element has
     * no such option (SettingsParser), so it never does.
     */
    default boolean isTrailingCounted() {
        return false;
    }
}
