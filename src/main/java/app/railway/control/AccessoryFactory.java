package app.railway.control;

import app.station.listeners.TrainRouteListener;

/** A factory creating and registering new items. */
public interface AccessoryFactory extends Controller2<Vehicle,TrainRouteListener> {

    /**
     * Creates and registers a new item.
     * @param name  creation name
     * @param description  creation descriptive text
     * @param reporting  the creation flag
     * @return the created item
     */
    Vehicle create (String name, String description, boolean reporting);

}
