package app.control.driver;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * Settings store for a device that cannot be (ab)used for controlling the layout.
 *
 */

public final class NullSettings extends PrefixSettings {
    
    /**
     * Creates a new NullSettings instance.
     *
     * @param owner the object to report errors to
     */
    public NullSettings(BaseConnection owner) {
        super(owner, false);
    }
    
    /**
     * {@inheritDoc }
     * @return a new unprefixed command station
     */
    @Override
    public ProtocolSession createInterface(StreamPair connection) {
        // The device speaks XpressNet without a prefix.
        return new CommandConnection(connection, this);
    }
    
}
