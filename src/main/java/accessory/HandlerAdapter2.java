/*
 * createEntry asks the RouteManager to build the route controller for a Segment key; KeyedCache
 * decides when an entry is created.
 */
package accessory;

import app.flow.path.TrainRouteController;
import app.railway.control.Segment;

class HandlerAdapter2 extends KeyedCache<Segment, TrainRouteController> {
    final RouteManager converter;

	HandlerAdapter2(final RouteManager converter) {
        this.converter = converter;
	}

	@Override
	protected TrainRouteController createEntry(final Segment key) {
        return converter.createController(key);
	}
}
