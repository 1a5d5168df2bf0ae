package app.control.driver;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * Standard settings store with prefix capability.
 *
 */

public final class StandardSettings extends PrefixSettings {
    
    /**
     * Creates a new StandardSettings instance.
     *
     * @param owner    the object to report errors to
     * @param prefixed whether the default settings include prefix
     */
    public StandardSettings(BaseConnection owner, boolean prefixed) {
        // prefixed is only the default; a stored PREFIX value overrides it.
        super(owner, prefixed);
    }
    
    /**
     * {@inheritDoc }
     * @return a new standard command station
     */
    @Override
    public ProtocolSession createInterface(StreamPair connection) {
        // Passes itself so the connection can read the prefix flag and report errors here.
        return new StandardConnection(connection, this);
    }
}
