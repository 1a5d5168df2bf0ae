package app.station.listeners;

/**
 * Layout events for a running route; declares no callbacks of its own.
 */
public interface RouteEventCallback extends Listener {

}
