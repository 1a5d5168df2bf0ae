/*
 * Callbacks a booster uses to tell its registry about its own changes, on top of the table and
 * matcher contract.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AccessoryProperty;
import app.railway.control.AccessoryTable;
import app.railway.control.Address;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.ItemMatcher;
import app.railway.control.PowerReading;
import app.station.listeners.TableListener;

/**
 * The booster registry as its boosters see it: a booster with an owner hands address, interface,
 * mode and state changes to these methods (see Booster). BoosterManager implements it.
 */
public interface BoosterListener
		extends
			AccessoryTable,
			ItemMatcher<Block2, AccessoryProperty, TableListener> {

	/**
	 * Receives the previous address, while the booster holds the current one, so the registry can
	 * move the booster's address entry.
	 */
	void onAddressChanged(Address address, Block2 booster);

	/**
	 * Receives the previous interface slot, so the registry can move the booster to the control of
	 * its new slot.
	 */
	void onInterfaceChanged(InterfaceSlot slot, Block2 booster);

	void onModeChanged(Block2 booster, PowerReading mode);

	void onStateChanged(Block2 booster, BoosterStatus state);
}
