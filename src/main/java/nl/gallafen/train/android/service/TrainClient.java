/*
 * Manages one server connection and fans its state out to registered listeners. start clears the
 * stopped flag and launches a ClientStarter, which calls discoverServers and then connect or
 * notifyUnavailable from its own thread, while stop sets the flag and hands the current controller
 * to a ClientStopper. The controller sits in an atomic reference and the flag is volatile because
 * connect and stop can run at the same time on different threads.
 */
package nl.gallafen.train.android.service;

import android.util.Log;

import app.controller.ConnectionConfig;
import app.controller.ProjectController;
import app.discovery.DiscoveredPeer;
import app.discovery.PeerInfo;
import app.project.ProjectFile;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.SynchronizedList;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public final class TrainClient {
    private final AtomicReference<ProjectController> currentClient = new AtomicReference<>();
    private final SynchronizedList<TrainListener> listeners = SynchronizedList.empty();
    private volatile boolean stopped;

    ProjectController connect(String host) {
        ConnectionConfig config = ConnectionConfig.createHost(host);
        ProjectController controller = ProjectController.create(config);
        controller.finishLoad(ProjectFile.EMPTY);
        currentClient.set(controller);
        // Covers a stop that ran while connecting: stop sets the flag before it clears the
        // reference, and this line sets the reference before it reads the flag, so one of the two
        // sees the controller and the atomic swap lets only that one pass it to a stopper. No
        // closed notice is sent on this path.
        if (stopped && currentClient.compareAndSet(controller, null))
            new ClientStopper(this, "Client stop", controller).start();
        return controller;
    }

    ImmutableList2<DiscoveredPeer> discoverServers() {
        try {
            DequeList<DiscoveredPeer> controlPeer = DiscoveredPeer.discover(PeerInfo.local(), 7120, 1000, 1);
            ImmutableList2<DiscoveredPeer> peer = ImmutableList2.copyOf(controlPeer);
            return peer;
        } catch (IOException exception) {
            Log.w("TrainClientService", exception);
        }
        // Reached only after an I/O failure, so callers see the same empty result as when no
        // server answers.
        return ImmutableList2.empty();
    }

    final void notifyAvailable(ProjectController controller) {
        Log.i("TrainClientService", "Notify available");
        for (TrainListener listener : listeners)
            listener.onAvailable(controller);
    }

    public void addListener(TrainListener listener) {
        listeners.add(listener);

        // A listener added after a connection exists gets onAvailable right away, so it does not
        // miss the notice already sent to earlier listeners.
        ProjectController client = getClient();
        if (client != null)
            listener.onAvailable(client);
    }

    public ProjectController getClient() {
        return currentClient.get();
    }

    public void start(String name) {
        stopped = false;
        new ClientStarter(this, "Client starter").start();
        Log.i("TrainClientService", "Service started");
    }

    public void removeListener(TrainListener listener) {
        listeners.remove(listener);
    }

    final void notifyClosed() {
        Log.i("TrainClientService", "Notify closed");
        for (TrainListener listener : listeners)
            listener.onClosed();
    }

    final void notifyUnavailable() {
        Log.i("TrainClientService", "Notify unavailable");
        for (TrainListener listener : listeners)
            listener.onUnavailable();
    }

    public void stop() {
        stopped = true;
        // Clearing the reference makes getClient return null until a new connection is made, and a
        // second stop finds nothing and sends no closed notice.
        ProjectController client = currentClient.getAndSet(null);

        if (client != null) {
            // Listeners hear closed before shutdown starts on the stopper thread.
            notifyClosed();
            new ClientStopper(this, "Client stop", client).start();
        }
    }
}
