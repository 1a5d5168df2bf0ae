/*
 * Module for the S88 master. Its session is an S88Controller built on the given streams and this
 * device, and it reports the S88MASTER kind that version replies must match.
 */
package app.booster;

import app.control.BaseConnection;
import app.control.Module;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * Represents a S88 master at runtime
 *
 */
public final class S88Device extends Module implements S88Type {

    public S88Device(BaseConnection cm) {
        super(cm, 3);
    }

    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        return new S88Controller(streams, this);
    }

    @Override
    public DeviceKind getKind() {
        return DeviceKind.S88MASTER;
    }

}
