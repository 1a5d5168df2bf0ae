package app.station.listeners;

/**
 * Marks a listener type; declares no callbacks of its own.
 */
public interface Listener {
}
