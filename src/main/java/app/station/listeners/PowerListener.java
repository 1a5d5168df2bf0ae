/*
 * A single callback reporting that a connection registry changed.
 */
package app.station.listeners;

import net.ixsavo.messaging.ConnectionRegistry;

public interface PowerListener {

	void onRegistryChanged(ConnectionRegistry _registry);
	
}
