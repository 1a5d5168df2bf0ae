/*
 * Switches the turntable interface's relays so that one addressed relay is on at a time.
 * routeEvent handles commanded states: it switches off the previously current relay, waits, then
 * switches the new one through RelayControl. It reports the state only when the interface
 * confirmed the switch. routeStatus replays stored states at startup.
 */
package app.dtc.turntable;

import app.accessory.feedback.RelayTracker;
import app.railway.control.AccessoryState;
import app.railway.control.AddressChain;
import app.railway.control.InterlockingService;
import app.railway.control.TaskHolder;
import app.util.Sleeper;

/**
 * Keeps track of the currently active relay and switches the interface
 * relays through a {@link RelayControl}.
 */
public final class ControlRouter extends RelayTracker {

	private final RelayControl relayControl;

	public ControlRouter(InterlockingService rs, RelayControl relayControl) {
		super(rs);
		this.relayControl = relayControl;
	}

	/**
	 * Asks for the device's address when switching on, and for address 0 when switching off or
	 * when the device has no address chain.
	 */
	private boolean applyRelay(TaskHolder device, boolean active) {
		int addr;
		if (active) {
			AddressChain adr = device.getAddressChain();
			addr = adr != null ? adr.getNumber() : 0;
		} else {
			addr = 0;
		}
		return relayControl.setRelay(addr);
	}
	
	public void routeEvent(TaskHolder device, AccessoryState state, int ms) {
		if (isCurrentActive()) {
			return;
		}
		pushState(device, state);
		if (isActiveFor(device, state)) {
			TaskHolder current = swapCurrent(device);
			//Deactivate currently active relay first
			if (current != null && current != device) {
				pushActive(current, false);
				if (applyRelay(current, false)) {
					sendActive(current, false);
				}
				// Waits for the caller's delay plus the old relay's state delay before the new
				// relay is switched, e.g. 100 + 50 = 150 ms.
				ms += current.getStateDelay();
				Sleeper.sleepMillis(ms);
			}
			if (!applyRelay(device, true)) {
				return;
			}
		} else if (release(device)){
			if (!applyRelay(device, false)) {
				return;
			}
		}
		//We send this state if reached here.
		sendState(device, state);
	}
	
	public void routeStatus(TaskHolder device, AccessoryState state) {
		if (isActiveFor(device, state)) {
			if (claim(device)) {
				applyRelay(device, true);
			} else {
				sendActive(device, false);
			}
		}
	}
}
