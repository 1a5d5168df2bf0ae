/*
 * Manages TrackBlock items with StationListener subscribers. It creates them by id, name, car type
 * and a simulated flag, applies a Target as their state, and sets their mode, route options and
 * timing. Extending VehicleListener requires TrackBlock to be a VehicleControl.
 */
package app.railway.control;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.station.listeners.StationListener;

public interface TrackItemManager extends Controller2<TrackBlock, StationListener>, VehicleListener<TrackBlock> {
    TrackBlock createItem(String id, String name, CarType2 type, boolean simulated);

    void applyState(TrackBlock object, Target state);

    void removeListener(StationListener listener);

    void addListener(StationListener listener);

    void setItemInfo(TrackBlock object, ControlMode mode);

    void setItemOptions(TrackBlock object, RouteMessage options);

    void setItemTiming(TrackBlock object, RouteState timing);
}
