/*
 * Tells a wagon to leave a segment when that segment is removed. A disposal notice is cast to a
 * segment and handled the same way, so both paths end in removal.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

class WagonSegmentForwarder extends SegmentListener {
	final DefaultWagon target;
	WagonSegmentForwarder(DefaultWagon target) {
		this.target = target;
	}
	@Override
	public void notifyDisposed(Attribute2 signal) {
		onSegmentRemoved((Segment)signal);
	}	
	@Override
	public void onSegmentRemoved(Segment segment) {
		target.removeFrom(segment);
	}
}
