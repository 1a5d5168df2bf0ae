/*
 * A ListenerNotifier THAT CALLS onAdded(wagon) ON EACH CombinedListener IT IS GIVEN ...
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CombinedListener;
import app.util.ImmutableSet;

class ZoneNotifyTask extends ListenerNotifier<CombinedListener> {
	final AbstractWagon wagon;
	
	ZoneNotifyTask(AbstractWagon wagon, ImmutableSet<CombinedListener> items) {
		super(items);
		
		this.wagon = wagon;
	}
	
	@Override
	protected void notifyListener(CombinedListener item) {item.onAdded(wagon);}
}
