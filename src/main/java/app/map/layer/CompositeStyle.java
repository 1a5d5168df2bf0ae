/*
 * Marker that joins ControlMarker and ValueSink and declares no members of its own.
 */
package app.map.layer;

public interface CompositeStyle extends ControlMarker, ValueSink {
	// marker
}
