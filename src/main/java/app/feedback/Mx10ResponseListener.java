/*
 * Forwards report events to the owning session, calling viewAccessoryModule with true when a
 * throttle is added and false when it is removed. The manager argument is ignored.
 */
package app.feedback;

import accessory.AccessoryManager;
import app.railway.control.Throttle;
import app.station.listeners.ReportListener;

class Mx10ResponseListener implements ReportListener {
	final Mx1Session owner;
	Mx10ResponseListener(final Mx1Session owner) {
		this.owner = owner;
	}
	
	@Override
	public void onAdded(final AccessoryManager m, final Throttle t) {
		owner.viewAccessoryModule(t,true);		
	}
	
	@Override
	public void onRemoved(final AccessoryManager m, final Throttle t) {
		owner.viewAccessoryModule(t,false);
	}
}
