package app.railway.control;

import java.util.Collection;

/**
 * View on the ports of the items of a train route.
 * 
 * 
 */
class RouteItemView implements PortSource<Train> {

	final TrainRoute2 route;

	RouteItemView(TrainRoute2 route) {
		this.route = route;
	}

	@Override
	public int size2() {
		return route.size();
	}

	@Override
	public void collectPorts(Collection<? super Train> w) {
		// Ports of each item's route are appended in route order. size2 counts items, not ports.
		for (RouteItem r : route.getItems()) {
			r.getRoute().collectStations(w);
		}
	}
}
