package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

class WagonSegmentForwarder extends SegmentListener {
	final Wagon target;
	WagonSegmentForwarder(Wagon target) {
		this.target = target;
	}
	@Override
	public void onEvent(Attribute2 signal) {
		// Assumes every event is a Segment; any other attribute type throws ClassCastException
		// here.
		handleSegment((Segment)signal);
	}	
	@Override
	public void handleSegment(Segment segment) {
		target.removeFrom(segment);
	}
}
