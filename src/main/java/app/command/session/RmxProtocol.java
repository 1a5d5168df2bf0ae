/*
 * Holds the RMX settings shared by both connection types and creates the session handler for each
 * stream pair. networkMode, set by the constructor, chooses the handler and the default mode.
 * IMPORT_LOCS is read and written through the inherited config store, with a default of true.
 */
package app.command.session;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;
import app.util.Values;

/** Offer interface implementations **/

public final class RmxProtocol extends AbstractDecoderConfig {

    /**
     * Built once and shared by every instance.
     */
    private static final Capabilities options = Capabilities.createMainOps(1024, false, ProgrammingOperation.WRITE_BYTE);

    private final boolean networkMode;
    private final int mode;

    public RmxProtocol(BaseConnection connection, boolean net) {

        super(connection);
        networkMode = net;
        // The system property "rmx.mode" sets the mode. When it is absent, the default is 2 in
        // network mode and 1 otherwise.
        mode = Values.parseInt(System.getProperty("rmx.mode"), net ? 2 : 1);
    }

    @Override
    public LocSession createInterface(StreamPair streams) {
        return networkMode ? new RmxLegacyHandler(streams, this) : new RmxStandardHandler(streams, this);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        // Every control type except VEHICLES is reported as supported.
        return type != ControlType.VEHICLES;
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // Returns 17 for every address, whatever its protocol.
        return 17;
    }

    public void setImportLocs(boolean b) {
        setBoolValue(ConfigKey.IMPORT_LOCS, b, true);
    }

    /**
     * Returns the mode read at construction, not a listener object.
     */
    public int getListener() {
        return mode;
    }

    public boolean getCurrentState() {
        return getBoolValue(ConfigKey.IMPORT_LOCS, true);
    }

    public boolean isNetworkMode() {
        return networkMode;
    }
}
