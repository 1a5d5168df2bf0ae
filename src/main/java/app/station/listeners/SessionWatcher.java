package app.station.listeners;

/**
 * Wagon collection events; declares no callbacks of its own.
 */
public interface SessionWatcher extends WagonListener {

}
