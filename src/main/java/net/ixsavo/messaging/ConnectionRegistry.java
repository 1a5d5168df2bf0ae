/*
 * Tears down the registry's connections and pollables and reports IO failures by renaming the
 * route source instead of throwing. closeAll swaps both lists for empty ones under the lock, then,
 * outside it, closes each connection, runs one last update on each pollable and notifies the power
 * listeners; reset also drops every listener.
 */
package net.ixsavo.messaging;

import app.railway.control.RouteSource;
import app.station.listeners.PowerListener;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.Messages;
import app.util.SynchronizedList;

import java.io.IOException;
import java.util.logging.Logger;

public final class ConnectionRegistry {

    private final static String remoteControlName = Messages.translate("remote.control"); //$NON-NLS-1$
    
    private static Logger logger = Logger.getLogger(ConnectionRegistry.class.getName());
    private final RouteSource source;

    private ImmutableList2<Connection> connections; // All connections
    private ImmutableList2<Updatable> pollables;
    private final SynchronizedList<PowerListener> listeners;
  
    public ConnectionRegistry(RouteSource source) {
        this.source = source;
        connections = ImmutableList2.empty();
        pollables = ImmutableList2.empty();
        listeners = SynchronizedList.empty();
    }
    
    private void safeClose(Connection c) {
        try {
            c.close();
        } catch(IOException e) {
            reportError(e);
        }
    }
    
    private void runUpdate(Updatable p) {
        try {
            p.update();
        } catch (IOException e) {
            reportError(e);
        }
    }
    
    /**
     * E.g. an IOException with message refused sets the name to the translated label followed by '
     * : refused'.
     */
    private void reportError(Exception e) {
        source.setName(remoteControlName + " : " + e.getMessage()); //$NON-NLS-1$
    }

    public void closeAll() {

        final ImmutableList2<Updatable> pollables;
        final ImmutableList2<Connection> connections;
        // Swapping both lists in one locked step means a concurrent closeAll sees empty lists and
        // closes nothing twice.
        synchronized (this) {
            pollables = this.pollables;
            connections = this.connections;
            this.connections = ImmutableList2.empty();
            this.pollables = ImmutableList2.empty();
        }
    
        for (Connection c : connections) {
            safeClose(c);
        }
        
        for (Updatable p : pollables) {
            runUpdate(p);
        }
        
        notifyConnections();
    }

    public void reset() {
        closeAll();
        listeners.clear();
    }
    
    /**
     * Returns a snapshot of the power listeners, which notifyConnections iterates while listeners
     * may change.
     */
    public ImmutableSet<PowerListener> getConnections() {
        return listeners.snapshot();
    }

    final void notifyConnections() {
        for (PowerListener l : getConnections()) {
            l.onRegistryChanged(this);
        }
    }

}
