/*
 * A CONTROL MANAGER OVER BLOCKS WHOSE createControl BUILDS A NEW BoundedFeedbackCache FOR THE
 * GIVEN InterfaceSlot ON EACH CALL. IT ALSO KEEPS THE BlockManager IT WAS CREATED WITH ...
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.ControlType;
import app.railway.control.Controller2;
import app.control.InterfaceSlot;

class ModelFactory extends ItemAddressControlManager<Block, BoundedFeedbackCache> {
	final BlockManager manager;
	
	ModelFactory(BlockManager manager, ControlType type, Controller2 device) {
		super(type, device);
		
		this.manager = manager;
	}
	
	@Override
	protected BoundedFeedbackCache createControl(InterfaceSlot source) {
		return new BoundedFeedbackCache(source);
	}
}
