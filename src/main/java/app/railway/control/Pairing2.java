/*
 * Empty generic interface pairing a Bounded type with a ListenerBinding type.
 */
package app.railway.control;

import app.station.listeners.ListenerBinding;

public interface Pairing2<M extends Bounded, L extends ListenerBinding<?, ?>> {
}
