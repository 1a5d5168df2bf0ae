/*
 * Marker extension of Selector over a shaped type; it declares no members.
 */
package app.map.layer;

public interface GenericView<G extends Shaped> extends Selector<G> {
	// marker
}
