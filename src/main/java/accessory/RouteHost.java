/*
 * Joins AccessoryFactory with an ItemMatcher over Vehicle items, TrainProperty keys and
 * TrainRouteListener listeners into one type, declaring nothing of its own.
 */
package accessory;

import app.railway.control.AccessoryFactory;
import app.railway.control.ItemMatcher;
import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;
import app.station.listeners.TrainRouteListener;

public interface RouteHost extends AccessoryFactory, ItemMatcher<Vehicle, TrainProperty, TrainRouteListener> {
}
