package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AbstractBlockListener;
import app.railway.control.Combiner;
import app.railway.control.ItemMatcher;
import app.railway.control.LayoutBlockManager;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.Target;
import app.station.listeners.CarListener;

/** Informs about events which affect a group of connected modules. */
public interface RouteListener extends LayoutBlockManager, ItemMatcher<Target, SegmentProperty, CarListener> {

	/** Notifies about a placement at an interface slot.
	 * @param module the affected interface slot
	 * @param state the affected item
	 */
	void onPlacement(InterfaceSlot module, Target state);

	/** Requests permission to use the item as a destination of a train.
	 * @param dest the train destination to be checked
	 * @param reservation a container which awaits the grant of the reservation
	 */
	boolean canEnter(Target dest, Combiner<Target, SpanSet> reservation);

	/**
	 * Requests permission to remove the item from a train's used blocks.
	 * @param item the item to be checked
	 * @param captor the listener which awaits the detachment
	 */
	boolean canLeave(Target item, AbstractBlockListener captor);

	/** Notifies the item that a train has entered it.
	 * @param item the item being affected
	 * @param usedBlocks the blocks used by the train
	 */
	void onWaits(Target item, SpanSet usedBlocks);

	/** Notifies the item that a train (partially) left it.
	 * @param item the item being affected
	 * @param removedBlocks the blocks to be removed from the train length
	 */
	void onCars(Target item, CarList removedBlocks);
	
}
