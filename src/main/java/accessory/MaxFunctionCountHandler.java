/*
 * Supplies the address-control machinery of ItemAddressControlManager with one CarCollection of
 * Locomotive2 items per interface slot. The base class calls createControl for a slot. The owning
 * LocomotiveManager is kept in factoryOwner.
 */
package accessory;

import app.railway.control.ControlType;
import app.railway.control.Controller2;
import app.railway.control.Locomotive2;
import app.control.InterfaceSlot;

/**
 * Address controls of the Locomotive2 items of a LocomotiveManager, one CarCollection per interface slot (as
 * HandleFactory for cars).
 */
class MaxFunctionCountHandler extends ItemAddressControlManager<
	Locomotive2, 
	CarCollection<Locomotive2>> {
	
	final LocomotiveManager factoryOwner;

	MaxFunctionCountHandler(LocomotiveManager owner, ControlType type, Controller2 dataType) {
		super(type, dataType);
		this.factoryOwner = owner;
	}

	@Override
	protected CarCollection<Locomotive2> createControl(
		InterfaceSlot manager) {
		// Each call builds a fresh collection bound to the given slot. No caching happens here.
		return new CarCollection<Locomotive2>(manager);
	}
}
