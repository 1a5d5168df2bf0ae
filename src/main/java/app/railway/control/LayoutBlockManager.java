package app.railway.control;

import accessory.CarList;
import app.station.listeners.CarListener;

/**
 * Manages Target edges with CarListener subscribers. create takes an id and an owner.
 */
public interface LayoutBlockManager extends Controller2<Target, CarListener>, EdgeFactory<Target> {
    Target create(String id, String owner);

    void setItemProperty(Target edge, SpanSet span);

    void setItemSchedule(Target edge, Aspect group, GroupSide side);

    void setItemPart(Target edge, CarList list);
}
