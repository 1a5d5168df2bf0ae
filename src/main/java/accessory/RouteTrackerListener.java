/*
 * Registry interface joining InterlockingService and ItemMatcher for Controller parts. Accessories
 * call it to set their state, immediately or with a switching time. They also call it to reserve
 * themselves, attach to an address, move to another interface slot and request configuration
 * actions on a decoder through a given control interface.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AddressChain;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.ItemMatcher;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;
import app.railway.control.StateValue;
import app.railway.control.TrackPosition;
import app.control.ControlInterface;
import app.station.listeners.DeviceListener;

/**
 * The accessory registry as its accessories see it: an accessory with an owner hands state,
 * reservation, address and interface changes to these methods (see AbstractAccessory).
 * AccessoryManager2 implements it.
 */
public interface RouteTrackerListener
		extends
			InterlockingService,
			ItemMatcher<Controller, LayoutProperty, DeviceListener> {

	/** Sets the state: forwarded by a client, else sent to the accessory's interface or simulated. */
	void setAccessoryState(Controller part, StateValue state);

	/** As setAccessoryState, with a switching time (-1: the interface's own). */
	void setAccessoryStateDelayed(Controller part, StateValue value, int time);

	boolean reserveAccessory(Controller part, Reservation newState, Reservation oldState);

	void attachAccessory(AddressChain address, Controller part);

	void reassignAccessory(InterfaceSlot oldSlot, Controller part);

	void requestAccessoryAction(Controller part, TrackPosition decoder, ConfigurationCommand action,
			ControlInterface control);
}
