package app.map.layer;

/**
 * Marker interface with no members.
 */
public interface MapMarker {
}
