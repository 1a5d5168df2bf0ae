/*
 * Stores configuration for the datagram command station and creates Z21Controller sessions for it.
 * Values go through the inherited typed get and set calls keyed by ConfigKey, each with its own
 * default: 1000 for the event interval, 0 for the packed feedback address, and false for railcom
 * polarity and switch acknowledgement. getSpeedCap reports 28 for MFX addresses and the M28
 * address, and the address number for any other address.
 */
package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.brivomex.AddressRange;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

/**
 * Z21 settings store.
 *
 */

public final class Z21Settings extends XpressNetStation {
    
    /**
     * Creates a Z21Settings instance.
     *
     * @param owner  the object to report errors to
     */
    public Z21Settings(BaseConnection owner) {
        super(owner);
    }
    
    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // The M28 case compares by identity, so only that shared constant matches, not an equal
        // copy.
        if (address.getProtocol() == Protocol.MFX || address == MotorolaAddress.M28_ADDRESS) {
            return 28;
        } else {
            return address.getNumber();
        }
    }
    
    /**
     * {@inheritDoc }
     * @param con the streams to communicate over
     * @return a new Z21 command station
     */
    @Override
    public ProtocolSession createInterface(StreamPair con) {
        return new Z21Controller(con, this);
    }
    
    public final void setFeedbackAddress(AddressRange range) {
        // The range is stored as a packed int; getFeedbackAddress unpacks it with
        // AddressRange.fromPacked, and both calls use 0 as the default.
        setIntValue(ConfigKey.FEEDBACK_REPORT_ADDRESS, range.toPacked(), 0);
    }
    
    public final void setRailcomPolarity(boolean polar) {
        // The third argument matches the false default that isRailcomPolarityAvailable reads with.
        setBoolValue(ConfigKey.RAILCOM_POLARITY_AVAILABLE, polar, false);
    }
    
    public final int getEventInterval() {
        return getIntValue(ConfigKey.EVENT_INTERVAL, 1000);
    }
    
    public final AddressRange getFeedbackAddress() {
        return AddressRange.fromPacked(getIntValue(ConfigKey.FEEDBACK_REPORT_ADDRESS, 0));
    }
    
    public final boolean isRailcomPolarityAvailable() {
        return getBoolValue(ConfigKey.RAILCOM_POLARITY_AVAILABLE, false);
    }
    
    public final boolean isSwitchAcknowledgement() {
        return getBoolValue(ConfigKey.SWITCH_ACKNOWLEDGEMENT, false);
    }
}
