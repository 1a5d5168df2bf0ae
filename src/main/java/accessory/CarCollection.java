package accessory;

import app.control.InterfaceSlot;
import app.railway.control.Locomotive;

/**
 * Holds the items registered at one interface slot.
 * @param <V> type of the held items.
 */
public final class CarCollection<V extends Locomotive> extends ItemAddressControl<V> {

	/**
	 * Creates the <code>CarCollection</code>.
	 * @param address slot assigned to the <code>CarCollection</code>.
	 */
	public CarCollection(InterfaceSlot address) {
		// Each collection is bound to one slot, which is passed to ItemAddressControl along with
		// the fixed value.
		super(address, 0x50);
	}
}
