package app.control.driver;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * Settings store for a device that cannot be (ab)used for controlling the layout.
 *
 */

public final class NullSettings extends XpressNetStation {
    
    /**
     * Creates a new NullSettings instance.
     *
     * @param owner the object to report errors to
     */
    public NullSettings(BaseConnection owner) {
        super(owner);
    }
    
    /**
     * {@inheritDoc }
     * @return {@code null}
     */
    @Override
    public ProtocolSession createInterface(StreamPair connection) {
        // This device offers no protocol session for controlling the layout.
        return null;
    }
    
}
