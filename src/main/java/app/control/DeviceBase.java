package app.control;

/**
 * Base class holding a shared helper instance.
 */
public abstract class DeviceBase implements Tagged {

    /**
     * A single helper instance is shared by all subclasses and instances.
     */
    protected static final DeviceHelper helper = new DeviceHelper();
}
