/*
 * Declares a property-bearing element keyed by a NamedProperty enum G and observed by listeners of
 * type L, with typed setters, a setProperty that reports its outcome as a boolean, disposal and a
 * natural ordering.
 */
package app.railway.control;

import app.station.listeners.PropertyListener;
import app.util.NaturalOrder;
import java.util.Comparator;

public interface Attribute2<G extends NamedProperty, L extends PropertyListener<?, G>> extends SpeedSource, Comparable<Attribute2<G, L>> {
	Comparator<String> CASE_INSENSITIVE_ORDER = NaturalOrder.INGORE_CASE;

	LayoutController getOwner2();

	Object getValue(G property);

	void setValue(G property, float value);

	void setValue(G property, int value);

	void setValue(G property, boolean value);

	boolean setProperty(G property, Object value);

	void addListener(L listener);

	void removeListener(L listener);

	void dispose();
}
