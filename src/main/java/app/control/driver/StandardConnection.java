package app.control.driver;

import app.control.StreamPair;

/**
 * A standard command station connection.
 *
 */

public final class StandardConnection extends CommandConnection {
    
    /**
     * Creates a new StandardConnection.
     *
     * @param streams  the streams to communicate with
     * @param settings the object to report the configured settings to
     */
    public StandardConnection(StreamPair streams, StandardSettings settings) {
        super(streams, settings);
    }
    
    @Override
    protected boolean usesNewProtocol() {
        // This command station reports no protocol extensions; the prefix choice still comes from
        // the settings.
        return false;
    }
}
