/*
 * Declares a route that is an attribute with block properties and accessory listeners, a registry
 * of action types, and switchable. It carries a signal handler, action items and attached speed
 * sources, and it is controlled through start, stop and reset.
 */
package app.railway.control;

import accessory.ElementListener;
import accessory.ObjectRegistry;
import app.station.listeners.AccessoryListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Route extends
    Attribute2<BlockProperty, AccessoryListener>, ObjectRegistry<ActionType2>, Switchable {
    /**
     * Shared empty set of action types, declared as an interface constant.
     */
    EnumBitSet<ActionType2> ROUTE_TYPE = EnumBitSet.noneOf(ActionType2.class);

    SignalHandler getHandler();

    void reset();

    void setActionItems(ActionItems value);

    void addListener(ElementListener listener);

    void setHandler(SignalHandler handler);

    @Override
    Slot<Route> getProfile();

    void attachSpeedSource(SpeedSource value);

    /**
     * Takes a speed source as the point up to which sources are detached.
     */
    void detachSpeedSource(SpeedSource upTo);

    ActionItems getActionItems();

    void start();

    void stop();

    int getOrder();

    boolean isAvailable(int routeType);
}
