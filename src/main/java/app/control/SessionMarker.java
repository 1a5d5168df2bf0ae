package app.control;

/**
 * Marker interface.
 *
 */
public interface SessionMarker {
}
