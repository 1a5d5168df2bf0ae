/*
 * A network connection base whose no-argument constructor uses port 15471; subclasses may pass
 * another default port.
 */
package app.convert;

import app.control.NetworkConnection;

/**
 * Network station, by default on port 15471
 */
public abstract class ProtocolStation extends NetworkConnection {

    protected ProtocolStation() {
        this(15471);
    }

    protected ProtocolStation(int defaultPort) {
        super(1024, 8192, "", defaultPort);
    }

}
