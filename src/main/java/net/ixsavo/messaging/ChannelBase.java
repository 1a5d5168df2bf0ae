/*
 * Base for channels that notify their registered throttle listeners, via fire, whenever a subclass
 * reports a change in its connections.
 */
package net.ixsavo.messaging;

import app.railway.control.LayoutController;
import app.station.listeners.ThrottleListener;
import app.util.SynchronizedList;

public abstract class ChannelBase implements Connection {

    private final SynchronizedList<ThrottleListener> listeners;
    private final LayoutController context;

    protected ChannelBase(LayoutController context) {
        listeners = SynchronizedList.empty();
        this.context = context;
    }

    protected final void fire() {
        // Iterates a snapshot so listeners may be added or removed while they are being notified.
        for (ThrottleListener l : listeners.snapshot()) {
            l.onConnected(this);
        }
    }

}
