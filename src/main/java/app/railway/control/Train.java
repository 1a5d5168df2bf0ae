/*
 * Contract for a station-facing train with a mode, state, position, signal order, route, vehicle,
 * driver, track and speed limit, plus a profile slot and an entry check for a startable handler.
 * It pairs station properties with station listeners and registers objects by station type.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.RouteListener2;
import app.flow.path.RouteOrder;
import app.station.listeners.StationListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Train extends Pairing<StationProperty, StationListener<Train, StationProperty>>, ObjectRegistry<StationType> {

    /**
     * Shared bit set created with no station types set.
     */
    public final static EnumBitSet<StationType> TYPE_KEY = EnumBitSet.noneOf(StationType.class);

    int getTrackCount();

    RouteOrder getSignal();

    public abstract StationTrainTypes getPosition();

    public abstract void setMode(StationBlocks mode);

    public abstract void setState(StationState state);

    public abstract void setPosition(StationTrainTypes position);

    public abstract void setRoute(RouteListener2 route);

    void setSignal(RouteOrder direction);

    public abstract void setVehicle(StationListener vehicle);

    public abstract boolean canEnter(Startable handler);

    public abstract void setTrack(Segment track);

    public abstract void setDriver(StationListener driver);

    public abstract boolean checkState(StationState state);

    public abstract Slot<Train> getProfile();

    public abstract StationState getState();

    public abstract StationType2 getType();

    public StationBlocks getMode();

    public abstract void setSpeedLimit(int limit);

}
