/*
 * Reports route-controller state changes and messages; the type parameter lets callbacks take the
 * concrete controller type.
 */
package app.station.listeners;

import app.railway.control.RouteController;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;

public interface DataListener<R extends RouteController> extends Listener {

	void onStateChanged(R _ctrl, RouteState _state);

	void onMessage(R _ctrl, RouteMessage _msg);
	
	
	
}
