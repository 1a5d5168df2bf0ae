/*
 * Configuration of the manager device. It keeps up to two decoder protocols packed into one
 * integer, and an event interval, under config keys, and it creates the BoosterManager that talks
 * over a stream pair. Master-protocol addresses get the fixed index 28 and speed cap 5; other
 * addresses use their own number and the inherited cap. setProtocols writes the packed protocol
 * value and getListener reads it back.
 */
package app.booster;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;
import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.ProtocolListener;
import app.control.StreamPair;
import app.control.DecoderProtocol;
import app.util.ImmutableList2;
import app.util.ImmutableSet;

public final class ManagerHandler extends AbstractDecoderConfig implements S88Type, ProtocolListener {

    private static final Capabilities DEFAULT_BUFFER_CONFIG = Capabilities
            .createProgramOps(1024, true, ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.WRITE_BIT);

    public ManagerHandler(BaseConnection proxy) {
        super(proxy);
    }

    @Override
    public int getIndexFor(ProtocolAddress ref) {

        // Every master-protocol address shares index 28, whatever its number.
        if (ref.getProtocol().isMaster()) {
            return 28;
        }

        return ref.getNumber();
    }

    @Override
    public BoosterManager createInterface(StreamPair data) {
        return new BoosterManager(data, this);
    }

    @Override
    public ImmutableSet<AccessoryDeviceType> findResponses(ItemType kind) {
        return DecoderController.ASPECT_OPTIONS;
    }

    @Override
    public void setProtocols(ImmutableList2<DecoderProtocol> list) {
        // Each protocol value fills the next four bits, with the first protocol lowest, so values
        // 1 then 2 give 1 + (2 << 4) = 33. A null list stores 0.
        int flags = 0;

        if (list != null) {

            int shift = 0;

            for (DecoderProtocol proto : list) {
                flags += proto.getValue() << shift;
                shift += 4;
            }

        }

        setIntValue(ConfigKey.PROTOCOLS, flags, 1);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        return type == ControlType.BOOSTERS;
    }

    @Override
    public DeviceKind getKind() {
        return DeviceKind.MANAGER;
    }

    public void setEventInterval(int interval) {
        setIntValue(ConfigKey.EVENT_INTERVAL, interval, 500);
    }

    @Override
    public int getSpeedCap(ProtocolAddress ref) {

        if (ref.getProtocol().isMaster()) {
            return 5;
        }

        return super.getSpeedCap(ref);
    }

    public ImmutableList2<DecoderProtocol> getListener() {
        int flags = getIntValue(ConfigKey.PROTOCOLS, 1);

        // Zero means no protocol is stored, so the list is empty.
        if (flags == 0) {
            return ImmutableList2.empty();
        }

        // The low nibble is the first protocol. If no bits sit above it, the value holds one
        // protocol, e.g. 2 yields a single entry.
        int second = flags & 15;

        if (second == flags) {
            return ImmutableList2.of(DecoderProtocol.fromValue(flags));
        }

        // Only the next nibble is read, so 33 yields values 1 and 2; any bits above bit 7 are
        // ignored.
        flags = flags >>> 4;

        return ImmutableList2.of(DecoderProtocol.fromValue(second), DecoderProtocol.fromValue(flags & 15));
    }

    /**
     * Reads the interval with the same 500 that setEventInterval passes.
     */
    public int getCurrentState() {
        return getIntValue(ConfigKey.EVENT_INTERVAL, 500);
    }

}
