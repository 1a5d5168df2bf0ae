package app.station.listeners;

/**
 * Car collection events; declares no callbacks of its own.
 */
public interface SessionListener extends Listener {

}
