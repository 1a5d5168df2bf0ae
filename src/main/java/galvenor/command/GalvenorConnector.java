package galvenor.command;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

/**
 * Loco driver class for the Galvenor DiMAX digital command station.
 */
public final class GalvenorConnector extends DecoderController
{
    private static final Capabilities writeOptions =
            Capabilities.createMainOps(1024, false, ProgrammingOperation.WRITE_BYTE);

    /**
     * Creates the driver for the given connection.
     *
     * @param station connection owning this driver
     */
    public GalvenorConnector(BaseConnection station) {
        super(station);
    }

    @Override
    public ProtocolSession createInterface(StreamPair stream) {
        // Each stream pair gets its own CommandStation.
        return new CommandStation(stream, this);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        // Reports no control type as supported.
        return false;
    }

    @Override
    public int getSpeedCap(ProtocolAddress dcoder) {
        return 29;
    }
}
