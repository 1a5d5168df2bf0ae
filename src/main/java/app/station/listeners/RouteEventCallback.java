package app.station.listeners;

/**
 * Layout events for a running route: the layout state listener a route controller registers
 * with LayoutController.addRouteListener (changed(layout) when the layout controller closes).
 */
public interface RouteEventCallback extends StateListener {

}
