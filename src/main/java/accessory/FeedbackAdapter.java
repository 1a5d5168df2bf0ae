/*
 * Station listener that forwards controller events to a TrackRoute. A property change whose type
 * is a type reference calls onReleaseFeedback. Disposal and removal both call onActivateFeedback.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.station.listeners.BaseStationListener;

class FeedbackAdapter extends BaseStationListener {

	final TrackRoute owner;

	FeedbackAdapter(TrackRoute m) {
		this.owner = m;
	}

	@Override
	public void onPropertyChanged(Controller c, LayoutProperty type, Object fe) {
		if (type.isTypeReference())
			owner.onReleaseFeedback(c);
	}

	@Override
	public void notifyDisposed(Attribute2 m) {
		// The disposed object must be a Controller, or the cast throws.
		onRemoved((Controller) m);
	}

	@Override
	public void onRemoved(Controller m) {
		owner.onActivateFeedback(m);
	}

}
