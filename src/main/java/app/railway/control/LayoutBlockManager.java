package app.railway.control;

import accessory.CarList;
import app.station.listeners.CarListener;

/**
 * Manages TrackSignal edges with CarListener subscribers. create takes an id and an owner.
 */
public interface LayoutBlockManager extends Controller2<TrackSignal, CarListener>, EdgeFactory<TrackSignal> {
    TrackSignal create(String id, String owner);

    void setItemProperty(TrackSignal edge, SpanSet span);

    void setItemSchedule(TrackSignal edge, Aspect group, GroupSide side);

    void setItemPart(TrackSignal edge, CarList list);
}
