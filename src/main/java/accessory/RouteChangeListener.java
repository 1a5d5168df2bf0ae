/*
 * Switch listener that, when a watched element is disposed, has the owning CarRoute drop it; the
 * disposed object must be a Target.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Target;
import app.station.listeners.BaseSwitchListener;

class RouteChangeListener extends BaseSwitchListener {

	final CarRoute owner;

	RouteChangeListener(CarRoute d) {
		this.owner = d;
	}

	@Override
	public void notifyDisposed(Attribute2 m) {
		owner.handleTrackEvent((Target) m);
	}
}
