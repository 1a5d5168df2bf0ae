/*
 * A single callback that receives a connection once it connects.
 */
package app.station.listeners;

import net.ixsavo.messaging.Connection;

public interface ThrottleListener {

	void onConnected(Connection _conn);

}
