package app.station.listeners;

import app.railway.control.Throttle;
import accessory.AccessoryManager;

public interface ReportListener extends ListenerBinding<Throttle, AccessoryManager> {

	/**
	 * The accessory manager comes first and the throttle second, as in onRemoved.
	 */
	void onAdded(AccessoryManager _acc, Throttle _mgr);

	/**
	 * Removes a throttle.
	 * @param _acc the accessory manager
	 * @param _mgr the throttle
	 */
	void onRemoved(AccessoryManager _acc, Throttle _mgr);

}
