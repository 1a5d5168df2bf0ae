package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * Idle settings store.
 *
 */

public final class IdleSettings extends PrefixSettings {
    
    /**
     * Creates a new IdleSettings instance.
     *
     * @param owner    the object to report errors to
     * @param prefixed whether the default settings include prefix
     */
    public IdleSettings(BaseConnection owner, boolean prefixed) {
        // prefixed is only the default; a stored PREFIX value overrides it.
        super(owner, prefixed);
    }
    
    /**
     * {@inheritDoc }
     * @return a new command station sending idle messages
     */
    @Override
    public ProtocolSession createInterface(StreamPair connection) {
        // Builds a connection that sends idle messages at the interval returned by
        // getIdleInterval.
        return new IdleConnection(connection, this);
    }
     /**
     * Returns the interval between idle messages, in seconds.
     *
     * @return the idle interval
     */
    public int getIdleInterval() {
        // Defaults to 30 seconds; IdleConnection multiplies by 1000, and 0 disables idle messages.
        return getIntValue(ConfigKey.IDLE_INTERVAL, 30);
    }
}
