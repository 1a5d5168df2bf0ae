package app.station.listeners;

import app.railway.control.Bounded;
import app.railway.control.Pairing2;

/**
 * Declares no methods; it only ties an item type to a pairing type.
 */
public interface ListenerBinding<M extends Bounded, C extends Pairing2<?, ?>> {

	
	
}
