/*
 * Station variant with new functions on by default, whose session is a SerialVersionReply over the
 * given streams.
 */
package app.control.session;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import c.a.m.d.serial.SerialVersionReply;
import train.net.protocol.ProtocolAddress;

public final class ControllerStation extends BaseStation {
    public ControllerStation(BaseConnection connection) {
        super(connection, true);
    }

    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        return new SerialVersionReply(streams, this);
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // DCC addresses get 17 whatever the new-functions setting, and other protocols get 5.
        return address.getProtocol().isDcc() ? 17 : 5;
    }
}
