package app.control.driver;

import app.control.StreamPair;

/**
 * A device which accepts command station messages.
 *
 */
public class CommandConnection extends AbstractLocoController<XpressNetCommunicator> {
    
    /** The abstraction for the physical connection */
    private final XpressNetCommunicator channel;
    
    /**
     * Creates a new CommandConnection.
     *
     * @param streams  the streams to communicate over
     * @param settings the object which can be used for callbacks to change the actual configuration
     */
    public CommandConnection(StreamPair streams, PrefixSettings settings) {
        super(settings, 0);
        // Both branches prepare the settings before building the channel; the prefix flag decides
        // between PrefixForwarder and PlainForwarder.
        if (settings.isPrefix()) {
            settings.clear();
            this.channel = new PrefixForwarder(this, streams, settings);
        } else {
            settings.clear();
            this.channel = new PlainForwarder(this, streams, settings);
        }
    }
    
    @Override
    protected XpressNetCommunicator getConnection() {
        return channel;
    }
    
}
