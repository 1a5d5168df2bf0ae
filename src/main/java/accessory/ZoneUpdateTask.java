/*
 * A ListenerNotifier THAT CALLS onValueChanged(wagon, index) ON EACH CombinedListener. THE INDEX
 * IS FIXED WHEN THE TASK IS BUILT ...
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CombinedListener;
import app.util.ImmutableSet;

class ZoneUpdateTask extends ListenerNotifier<CombinedListener> {
	final AbstractWagon wagon;
	final int index;
	
	ZoneUpdateTask(AbstractWagon wagon, ImmutableSet<CombinedListener> items, int index) {
		super(items);
		
		this.wagon = wagon;
		this.index = index;
	}
	
	@Override
	protected void notifyListener(CombinedListener item) {
		item.onValueChanged(wagon, index);
	}
}
