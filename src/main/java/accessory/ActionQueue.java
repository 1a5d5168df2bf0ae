/*
 * Binds an ItemAddressControl for Block2 items to the given interface slot.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.Block2;

public final class ActionQueue extends ItemAddressControl<Block2> {

	public ActionQueue(final InterfaceSlot slot) {
	    super(slot, 16);
	}

}
