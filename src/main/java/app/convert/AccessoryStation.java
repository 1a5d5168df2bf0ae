package app.convert;

import app.control.BaseConnection;
import train.net.protocol.ProtocolAddress;

/**
 * Station settings that do not switch on address by default
 */
public final class AccessoryStation extends StationBase {

    /**
     * Switch-on-address is off unless a value is stored.
     */
    public AccessoryStation(BaseConnection con) {
        super(con, false);
    }

    /**
     * The same cap of 29 for every address; adr is not read.
     */
    @Override
    public int getSpeedCap(ProtocolAddress adr) {
        return 29;
    }

}
