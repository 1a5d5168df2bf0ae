/*
 * Final destination for relay commands once RelayController has routed them.
 */
package app.accessory.feedback;

import app.railway.control.Controller;
import app.railway.control.StateValue;

public interface MessageSink
{
	void deliver(Controller relay, StateValue newState, int value);
}
