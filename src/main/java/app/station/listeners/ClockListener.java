package app.station.listeners;

/**
 * Clock events; declares no callbacks of its own.
 */
public interface ClockListener extends Listener {

}
