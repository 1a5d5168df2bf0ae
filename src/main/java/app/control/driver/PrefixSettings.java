package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;

/**
 * Settings store with prefix capability.
 *
 */
public class PrefixSettings extends XpressNetStation {

    private final boolean prefixed;
    private static final Capabilities frameCodec
            = Capabilities.createMainOps(0x400, false, ProgrammingOperation.WRITE_BYTE ,ProgrammingOperation.WRITE_BIT, ProgrammingOperation.READ_BYTE);

    /**
     * Creates a new PrefixSettings instance.
     *
     * @param owner    the object to report errors to
     * @param prefixed whether the default settings include prefix
     */
    public PrefixSettings(BaseConnection owner, boolean prefixed) {
        super(owner);
        // Kept as the fallback for PREFIX whenever no value is stored.
        this.prefixed = prefixed;
    }

    /**
     * {@inheritDoc }
     *
     * @return a new standard command station
     */
    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        // Subclasses override this to build the connection type that matches their settings.
        return new CommandConnection(streams,this);
    }

    /**
     * Sets the prefix flag.
     *
     * @param prefix {@code true} if the prefix data is inserted before the payload,
     * {@code false} if it follows immediately
     */
    public final void setPrefix(boolean prefix) {
        // The constructor's prefixed value is passed along as the default for this key.
        setBoolValue(ConfigKey.PREFIX, prefix, prefixed);
    }

    /**
     * Returns the prefix flag.
     *
     * @return {@code true} if the prefix data is inserted before the payload,
     * {@code false} if it follows immediately
     */
    public final boolean isPrefix() {
        // Read on each call, so a changed setting takes effect for the next connection created.
        return getBoolValue(ConfigKey.PREFIX, prefixed);
    }

}
