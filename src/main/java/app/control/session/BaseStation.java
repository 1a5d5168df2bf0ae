/*
 * Shared decoder-controller base for the serial command stations, holding two settings: the event
 * interval and the new-functions flag. Both are kept in the inherited config storage, each with a
 * default set by the subclass. A change of the new-functions flag between two states resets the
 * functions. Subclasses supply the session and may raise the speed cap.
 */
package app.control.session;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.Specifics;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

public abstract class BaseStation extends DecoderController {
    private static final Capabilities PROTOCOL_OPTIONS = Capabilities.createMainOps(1024, false, ProgrammingOperation.WRITE_BYTE);
    /**
     * Default for EVENT_INTERVAL, which is 100 ms when the two-argument constructor is used.
     */
    private final int eventInterval;
    private final boolean functionsDefault;

    protected BaseStation(BaseConnection connection, int eventInterval, boolean functionsDefault) {
        super(connection);
        this.eventInterval = eventInterval;
        this.functionsDefault = functionsDefault;
    }

    protected BaseStation(BaseConnection connection, boolean functionsDefault) {
        this(connection, 100, functionsDefault);
    }

    @Override
    public int getIndexFor(ProtocolAddress address) {
        // Reports the inherited speed limit of the address as its index.
        return this.getSpeedLimit(address);
    }

    public final void setEventInterval(int millis) {
        this.setIntValue(ConfigKey.EVENT_INTERVAL, millis, this.eventInterval);
    }

    @Override
    protected final void onStateChanged(Specifics old, Specifics current) {
        // Functions are reset only when NEW_FUNCTIONS differs between the old and the current
        // state, not on other changes.
        if (this.valueChanged(ConfigKey.NEW_FUNCTIONS, old, current)) {
            this.resetFunctions();
        }
    }

    public final void setNewFunctions(boolean enable) {
        this.setBoolValue(ConfigKey.NEW_FUNCTIONS, enable, this.functionsDefault);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        // Accepts every control type.
        return true;
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        // DCC addresses get 9 and all other protocols get 5.
        return address.getProtocol().isDcc() ? 9 : 5;
    }

    public final int getListener() {
        // Reads EVENT_INTERVAL, falling back to the constructor default.
        return this.getIntValue(ConfigKey.EVENT_INTERVAL, this.eventInterval);
    }

    public final boolean getCurrentState() {
        // Reads NEW_FUNCTIONS, falling back to the constructor default; subclasses use it for the
        // speed cap and for session setup.
        return this.getBoolValue(ConfigKey.NEW_FUNCTIONS, this.functionsDefault);
    }
}
