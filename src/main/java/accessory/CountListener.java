/*
 * Builds one CarCollection for each interface slot to hold the Wagon items of a WagonSet; the base
 * manager calls createControl whenever it needs a control for a slot.
 */
package accessory;

import app.railway.control.ControlType;
import app.railway.control.Controller2;
import app.railway.control.Wagon;
import app.control.InterfaceSlot;

/**
 * Address controls of the Wagon items of a WagonSet, one CarCollection per interface slot (as
 * HandleFactory for cars).
 */
class CountListener extends ItemAddressControlManager<
	Wagon, 
	CarCollection<Wagon>> {
	
	final WagonSet factoryOwner;

	CountListener(WagonSet owner, ControlType type, Controller2 dataType) {
		super(type, dataType);
		this.factoryOwner = owner;
	}

	@Override
	protected CarCollection<Wagon> createControl(
		InterfaceSlot manager) {
		return new CarCollection<Wagon>(manager);
	}
}
