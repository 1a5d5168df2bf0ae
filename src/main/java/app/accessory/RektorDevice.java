package app.accessory;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.DecoderProtocol;
import app.control.ProtocolListener;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;
import app.util.ImmutableList2;
import app.util.ImmutableSet;

/**
 * Handles the configuration of a REKTOR device.
 */
public final class RektorDevice extends AbstractDecoderConfig implements Device, ProtocolListener {

    /**
     * Offers byte writes, bit writes and byte reads. There are no bit reads.
     */
    private static final Capabilities CAPABILITIES = Capabilities.createProgramOps(1024, true, 
        ProgrammingOperation.WRITE_BYTE, 
        ProgrammingOperation.WRITE_BIT, 
        ProgrammingOperation.READ_BYTE);

    /**
     * Creates a new Rektor device from the specified device configuration.
     * 
     * @param device the device configuration
     */
    public RektorDevice(BaseConnection device) {
        super(device);
    }

    @Override
    public int getIndexFor(ProtocolAddress address) {
        // Master protocol addresses always map to index 28, and others use their address number.
        return address.getProtocol().isMaster() ? 28 : address.getNumber();
    }

    @Override
    protected RektorBooster createInterface(StreamPair streams) {
        return new RektorBooster(streams, this);
    }

    @Override
    public ImmutableSet<AccessoryDeviceType> findResponses(ItemType type) {
        return DecoderController.ASPECT_OPTIONS;
    }

    @Override
    public void setProtocols(ImmutableList2<DecoderProtocol> types) {
        int flags = 0;
        int shift = 0;
        for (DecoderProtocol type : types) {
            // Packs protocols four bits each in list order, the first in the low nibble. Values 2
            // then 3 give 0x32.
            flags += (type.getValue() << shift);
            shift += 4;
        }
        setIntValue(ConfigKey.PROTOCOLS, flags, 1);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        return type == ControlType.BOOSTERS;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.REKTOR;
    }

    /**
     * Sets the minimum interval in milliseconds for equal events of channels.
     * 
     * @param millis the minimum interval in milliseconds for equal events of channels
     */
    public void setEventInterval(int millis) {
        setIntValue(ConfigKey.EVENT_INTERVAL, millis, 500);
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // Master protocol addresses are capped at 5, and others use the inherited cap.
        return address.getProtocol().isMaster() ? 5 : super.getSpeedCap(address);
    }

    /**
     * Returns the protocol types that are configured.
     * The flags are a combination of the protocol values, each shifted by four bits.
     * 
     * @return the protocol types to use
     */
    public ImmutableList2<DecoderProtocol> getListener() {
        // Decodes at most two nibbles. 0x32 gives protocols 2 and 3, and any higher nibbles are
        // ignored.
        int flags = getIntValue(ConfigKey.PROTOCOLS, 1);
        if (flags == 0) {
            return ImmutableList2.empty();
        }
        int p1 = flags & 0xF;
        // A value with only the low nibble set yields a single protocol.
        if (p1 == flags) {
            return ImmutableList2.of(DecoderProtocol.fromValue(flags));
        }
        return ImmutableList2.of(DecoderProtocol.fromValue(p1),
            DecoderProtocol.fromValue(flags >>> 4 & 0xF));
    }

    /**
     * Returns the configured event interval of the REKTOR.
     * 
     * @return the configured event interval of the REKTOR
     */
    public int getCurrentState() {
        // Returns the stored event interval, the value setEventInterval writes.
        return getIntValue(ConfigKey.EVENT_INTERVAL, 500);
    }

}
