/*
 * A RequestHandler tied to one TrackRoute. Its default delay is the route's index, and it is
 * releasable only while the route's options contain AccessoryResetMode.SET_ALWAYS.
 */
package accessory;

import app.railway.control.AccessoryResetMode;
import app.railway.control.ChangeListener2;
import app.railway.control.RequestHandler;

class AlwaysSetHolder extends RequestHandler {

	final TrackRoute owner;

	@Override
	protected int getDefaultDelay() {
		return owner.getIndex();
	}

	@Override
	protected boolean isReleasable() {
		return owner.getOptions().hasElement(AccessoryResetMode.SET_ALWAYS);
	}

	AlwaysSetHolder(TrackRoute sw, ChangeListener2 context) {
		super(context);
		owner = sw;
	}
}
