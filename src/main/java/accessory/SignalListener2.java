/*
 * Contract joining a signal factory with item matching over control states, signal properties and
 * signal listeners, plus a callback for intersection state changes.
 */
package accessory;

import app.railway.control.ControlState;
import app.railway.control.IntersectionState;
import app.railway.control.ItemMatcher;
import app.railway.control.SignalFactory;
import app.railway.control.SignalProperty;
import app.station.listeners.SignalListener;

public interface SignalListener2 extends SignalFactory,
	ItemMatcher<ControlState, SignalProperty, SignalListener> {
	void onStateChanged(ControlState control, IntersectionState state);
}
