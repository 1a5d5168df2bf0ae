package app.railway.control;

import accessory.ObjectRegistry;
import app.station.listeners.PlatformListener;
import app.util.EnumBitSet;

/**
 * A listenable platform attribute that registers route kinds, holds a car route item and a count,
 * and accepts listeners and added items.
 */
public interface Platform extends Attribute2<PropertyKey, PlatformListener>, ObjectRegistry<RouteKind>, Blockable {
    /**
     * Created with no route kinds set.
     */
    static final EnumBitSet<RouteKind> TYPE = EnumBitSet.noneOf(RouteKind.class);

    CarRoute2 getItem();

    int getCount();

    void setCount(int count);

    void addItem(CarRoute2 item);

    void addListener(PlatformListener listener);
}
