/*
 * Listener task that calls onItemRange on each CarListener it notifies. It passes the car with the
 * index and count captured at construction, for example index 4 and count 2.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class IndexedTask extends ListenerNotifier<CarListener> {

	final AbstractCar owner;
	final int itemIndex;
	final int itemCount;

	IndexedTask(final AbstractCar owner, final ImmutableSet<CarListener> listeners, final int index, final int count) {
		super(listeners);
		this.owner = owner;
		this.itemIndex = index;
		this.itemCount = count;
	}

	@Override
	protected void notifyListener(final CarListener l) {
		l.onItemRange(owner, itemIndex, itemCount);
	}

}
