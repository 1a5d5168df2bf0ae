package extended.slx;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import muet.BusSettings;

/**
 * This class holds the configuration for Extended Selectrix.
 * 
 */
public class ExtendedSlxConfig extends BusSettings {

    /**
     * Creates new settings.
     * 
     * @param parent the connection
     */
    public ExtendedSlxConfig(final BaseConnection parent) {
        super(parent);
    }

    /**
     * Opens a connection using this configuration.
     * 
     * @param ios the streams
     * @return the created connection
     */
    @Override
    public ProtocolSession createInterface(final StreamPair ios) {
        final int locoBus = getListener();
        final int inputBus = getCurrentState();

        // Buses are numbered from 0, so the count is the highest configured bus plus one: loco bus
        // 0 and input bus 1 give 2.
        final int busCount = Math.max(locoBus, inputBus) + 1;
        final int[] busArray = createBusArray(busCount);

        final int busNumber = busArray[0] - 1;

        // With extra channels off and loco bus 0: (0x68 - 1) * 8 = 103 * 8 = 824.
        final int channelBits = (busArray[locoBus] - 1) * 8;

        return new ExtendedSlxDevice(ios, this, busNumber, channelBits, busArray);
    }

    /**
     * Sets the value of "extraChannels".
     * 
     * @param value the value to set
     */
    public final void setExtraChannels(final boolean value) {
        setBoolValue(ConfigKey.EXTRA_CHANNELS, value, false);
    }

    /**
     * Creates the bus array.
     * 
     * @param requiredBusCount the requested bus count
     * @return the resulting array
     */
    protected final int[] createBusArray(final int requiredBusCount) {
        // Only bus 0 depends on the extra-channels flag. Every other bus always gets 0x70.
        final int[] result = new int[requiredBusCount];
        // Main channel
        final int mainBus = isExtraChannels() ? 0x70 : 0x68;
        result[0] = mainBus;
        // Other channels
        for (int i = 1; i < result.length; i++)
            result[i] = 0x70;

        return result;
    }

    /**
     * Returns the value of "extraChannels".
     * 
     * @return the value
     */
    public final boolean isExtraChannels() {
        return getBoolValue(ConfigKey.EXTRA_CHANNELS, false);
    }
}
