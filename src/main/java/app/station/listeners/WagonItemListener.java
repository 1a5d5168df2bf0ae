package app.station.listeners;

/**
 * Wagon item events; declares no callbacks of its own.
 */
public interface WagonItemListener extends Listener {

}
