package accessory;

import app.railway.control.Block;
import app.railway.control.LayoutElement;
import app.station.listeners.BaseStationListener;

/**
 * Passes block changes to a <code>TrainRoute</code>.
 */
class SignalListenerAdapter2 extends BaseStationListener {

	final TrainRoute trainRoute;

	SignalListenerAdapter2(TrainRoute route) {
		this.trainRoute = route;
	}

	@Override
	public void elementChanged(LayoutElement element) {
		// Every element is cast to Block, so an element of another type throws ClassCastException.
		onBlockChanged((Block) element);
	}

	@Override
	public void onBlockChanged(Block segment) {
		trainRoute.onBlockChanged(segment);
	}

}
