/*
 * Builds CalneVan interfaces and answers setup questions for them. createInterface wraps a stream
 * pair in a CalnevanController that keeps a reference to this factory. findResponses gives the
 * accessory device types allowed for an item type, and hasControlType gives the supported control
 * types. Two integer settings are stored through the inherited config methods, each under its own
 * ConfigKey.
 */
package app.calnevan;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.ProgrammingOperation;
import app.util.ImmutableSet;

/**
 * Fabrik für CalneVan-Interfaces.
 */
public final class FeatureHandlerFactory extends AbstractDecoderConfig {

    /**
     * Shared programming capability table, built once for all instances with 1024 and true as
     * arguments and listing every ProgrammingOperation value.
     */
    private static final Capabilities featureTable = Capabilities.createProgramOps(1024, true, //
            ProgrammingOperation.values());
    private static final ImmutableSet<AccessoryDeviceType> defaultOptions = ImmutableSet.copyOfArray(
            new AccessoryDeviceType[]{AccessoryDeviceType.DEFAULT, AccessoryDeviceType.ASPECT,
                    AccessoryDeviceType.CALNEVAN_ACCESSORY});
    /**
     * Built once from defaultOptions, so light items get the same three types plus
     * CALNEVAN_LC_OUTPUT.
     */
    private static final ImmutableSet<AccessoryDeviceType> lcOptions = defaultOptions.plus(AccessoryDeviceType.CALNEVAN_LC_OUTPUT);

    public FeatureHandlerFactory(BaseConnection connection) {
        super(connection);
    }

    @Override
    public CalnevanController createInterface(StreamPair streamPair) {
        // Each call makes a new controller, and every controller shares this factory's settings.
        return new CalnevanController(streamPair, this);
    }

    @Override
    public final ImmutableSet<AccessoryDeviceType> findResponses(ItemType itemType) {
        // Light items additionally offer CALNEVAN_LC_OUTPUT; all others get the three default types.
        return itemType.isLight() ? lcOptions : defaultOptions;
    }

    @Override
    public boolean hasControlType(ControlType controlType) {
        // Feedback and accessory control types are the only ones reported as supported.
        return controlType.isFeedbacks() || controlType.isAccessories();
    }

    public void setMaxQueueCount(int n) {
        setIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, n, 0);
    }

    public void setReceiver(int n) {
        setIntValue(ConfigKey.RECEIVER, n, 0);
    }

    /**
     * Reads the MAXIMUM_QUEUE_COUNT value that setMaxQueueCount writes.
     */
    public int getListener() {
        return getIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, 0);
    }

    /**
     * Reads the RECEIVER value that setReceiver writes.
     */
    public int getCurrentState() {
        return getIntValue(ConfigKey.RECEIVER, 0);
    }

}
