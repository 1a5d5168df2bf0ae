/*
 * Address control manager for track blocks whose controls are car collections created for each
 * interface slot; it keeps the car manager that owns it.
 */
package accessory;

import app.railway.control.ControlType;
import app.railway.control.Controller2;
import app.railway.control.TrackBlock;
import app.control.InterfaceSlot;

class HandleFactory extends ItemAddressControlManager<
	TrackBlock, 
	CarCollection<TrackBlock>> {
	
	final CarManager factoryOwner;

	HandleFactory(CarManager owner, ControlType type, Controller2 dataType) {
		super(type, dataType);
		this.factoryOwner = owner;
	}

	@Override
	protected CarCollection<TrackBlock> createControl(
		InterfaceSlot manager) {
		return new CarCollection<TrackBlock>(manager);
	}
}
