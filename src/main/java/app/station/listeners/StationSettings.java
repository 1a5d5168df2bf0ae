package app.station.listeners;

/**
 * Car route collection events; declares no callbacks of its own.
 */
public interface StationSettings extends Listener {

}
