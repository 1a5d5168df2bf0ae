/*
 * Routes the disposal of a group element through onBlockChanged, so disposed elements and direct
 * block changes reach the route by the same path.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Attribute2;
import app.station.listeners.BaseGroupListener;

/**
 * Passes block changes to a <code>TrainRoute</code>.
 */
class SignalListenerAdapter2 extends BaseGroupListener {

	final TrainRoute trainRoute;

	SignalListenerAdapter2(TrainRoute route) {
		this.trainRoute = route;
	}

	@Override
	public void notifyDisposed(Attribute2 element) {
		// The element must be a Block; any other Attribute2 makes this cast throw before the route
		// is called.
		onBlockChanged((Block) element);
	}

	public void onBlockChanged(Block segment) {
		trainRoute.onBlockChanged(segment);
	}

}
