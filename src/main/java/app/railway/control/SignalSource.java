/*
 * Lets route parts expose the RouteMarker of their route graph.
 */
package app.railway.control;

import app.flow.path.RouteMarker;

/**
 * A route part (train route item, car route) with the marker of its route graph.
 */
public interface SignalSource {
	RouteMarker getGraph();
}
