/*
 * Marker type that exposes a StateMapping through one read method.
 */
package app.railway.control;

public interface StateProvider extends Marker {
	StateMapping getStateMapping();
}
