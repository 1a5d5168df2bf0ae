package app.station.listeners;

/**
 * Track route module events; declares no callbacks of its own.
 */
public interface ModuleListener extends Listener {

}
