package app.control.session;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ItemType;
import train.net.protocol.ProtocolAddress;
import app.util.ImmutableSet;

public abstract class Protocol50Policy extends BaseStation {
    public Protocol50Policy(BaseConnection connection) {
        // The index is the address number itself, unchanged.
        super(connection, 50, false);
    }

    @Override
    public final int getIndexFor(ProtocolAddress address) {
        return address.getNumber();
    }

    @Override
    public final ImmutableSet<AccessoryDeviceType> findResponses(ItemType subtype) {
        return DecoderController.ASPECT_OPTIONS;
    }

    /**
     * Returns the speed cap for a vehicle with the given address.
     *
     * @param address the vehicle address
     * @return the speed cap
     */
    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // Extended protocols are capped at 29 in normal mode and 17 otherwise. All other protocols
        // are capped at 5.
        if (address.getProtocol().isDcc()) {
            return getCurrentState()? 29 : 17;
        }

        return 5;
    }
}
