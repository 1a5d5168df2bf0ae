/*
 * Station variant with new functions off by default. Its sessions are VersionHandler instances,
 * and its DCC speed cap follows the new-functions setting.
 */
package app.control.session;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

public final class IntelliboxStation extends BaseStation {
    private static final Capabilities OPTIONS = Capabilities.createMainOps(1024, false, ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.READ_BYTE);

    public IntelliboxStation(BaseConnection connection) {
        super(connection, false);
    }

    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        return new VersionHandler(streams, this);
    }

    @Override
    public final int getSpeedCap(ProtocolAddress address) {
        // With NEW_FUNCTIONS on, a DCC address gets 17, and with it off it gets 9; any non-DCC
        // address gets 5.
        return address.getProtocol().isDcc() ? (this.getCurrentState() ? 17 : 9) : 5;
    }
}
