/*
 * Creates Platform objects from a name, a brief and a bidirectional flag.
 */
package app.railway.control;

import app.station.listeners.CarRouteListener;

public interface ItemFactory extends Controller2<Platform, CarRouteListener> {

    Platform create(String name, String brief, boolean bidirectional);
}
