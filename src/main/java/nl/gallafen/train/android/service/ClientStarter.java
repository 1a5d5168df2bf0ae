/*
 * Background thread that looks for servers through the client and reports the result, either
 * unavailable or available with a controller connected to the first peer found.
 */
package nl.gallafen.train.android.service;

import app.util.ImmutableList2;
import app.controller.ProjectController;
import app.discovery.DiscoveredPeer;

class ClientStarter extends Thread {
    final TrainClient service;

    ClientStarter(TrainClient service, String name) {
        super(name);
        this.service = service;
    }

    @Override
    public void run() {
        ImmutableList2<DiscoveredPeer> servers = service.discoverServers();
        // Empty also covers a discovery that failed with an I/O error, because discoverServers
        // logs it and returns an empty list then.
        if (servers.isEmpty())
            service.notifyUnavailable();
        else {
            // Only the first discovered peer is used; any others are ignored.
            String host = servers.first().getHostAddress();
            ProjectController controller = service.connect(host);
            service.notifyAvailable(controller);
        }
    }
}
