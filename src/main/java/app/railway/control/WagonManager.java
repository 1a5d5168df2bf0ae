package app.railway.control;

import app.station.listeners.WagonListener;

/**
 * Wagon counterpart of AccessoryFactory. create and the listener add/remove methods are typed to
 * Wagon and WagonListener.
 */
public interface WagonManager extends Controller2 <Wagon,WagonListener>, VehicleManager <Wagon> {

    /**
     * Creates a new wagon.
     * @param name  name of the wagon
     * @param description  description of the wagon
     * @param create  the creation flag
     */
    Wagon create (String name, String description, boolean create);

    /**
     * Adds a listener.
     * @param listener  listener to notify
     */
    /** The same as Operable.attach (Controller2's), under the name callers use. */
    default void add (WagonListener listener) {
        attach(listener);
    }

    /**
     * Removes a listener.
     * @param listener  listener to remove
     */
    /** The same as Operable.detach. */
    default void remove (WagonListener listener) {
        detach(listener);
    }

}
