package app.can.feedback;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.control.modules.AddressAssigner;
import app.control.modules.SettingsDevice;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ProgrammingOperation;

/**
 * Connection to the CDB feedback address counter
 *
 */
public final class CounterFeedback extends SettingsDevice {

    /**
     * Supported programming options
     */
    private static final Capabilities options = Capabilities.createProgramOps(1024, true,
            ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.WRITE_BIT);

    /**
     * Creates a new connection holder
     *
     * @param session the connection parameters
     */
    public CounterFeedback(BaseConnection session) {
        super(session);
    }

    @Override
    public ProtocolSession createInterface(StreamPair st) {
        // Every stream pair gets its own AddressAssigner, bound to this holder.
        return new AddressAssigner(st, this);
    }

    @Override
    public boolean hasControlType(ControlType t) {
        // Feedbacks are the only control type reported as supported; every other type answers
        // false.
        return t == ControlType.FEEDBACKS;
    }

    /**
     * Stores the new mfx counter value
     *
     * @param counter the counter to set
     */
    public void setCounter(int counter) {
        setIntValue(ConfigKey.NEW_MFX_COUNTER, counter, 0);
    }

    /**
     * Returns the stored new mfx counter value
     *
     * @return the current counter
     */
    public int getCounter() {
        // Reads the same NEW_MFX_COUNTER key that setCounter writes, so the two stay paired.
        return getIntValue(ConfigKey.NEW_MFX_COUNTER, 0);
    }

}
