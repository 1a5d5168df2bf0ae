/*
 * Listens to a vehicle and asks the controller to finish the route on any vehicle change, or when
 * only the ITEMS property changes.
 */
package app.flow.path;

import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;
import app.station.listeners.VehicleAdapter;

class PathChangeListener extends VehicleAdapter {
    final StopRouter owner;
    final TrainRouteController callback;

    PathChangeListener(StopRouter owner, TrainRouteController callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onChanged(Vehicle obj) {
        callback.finishRoute();
    }

    @Override
    public void onItemsChanged(Vehicle obj, TrainProperty prop,
            Object old) {
        if (prop == TrainProperty.ITEMS) {
            callback.finishRoute();
        }
    }
}
