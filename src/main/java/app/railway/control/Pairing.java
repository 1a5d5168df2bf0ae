/*
 * Narrows Attribute2 so that its listener type must be a property listener over the same property
 * type.
 */
package app.railway.control;

import app.station.listeners.PropertyListener;

public interface Pairing<G extends NamedProperty, L extends PropertyListener<?, G>>
    extends Attribute2<G, L> {}
