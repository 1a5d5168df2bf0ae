package app.adapter;

import app.railway.control.TrackRoute;

class TrackRouteHandler implements Sink.ValueWriter {
	
	TrackRouteHandler(Sink owner) {
		
		this.owner = owner;
	}
	
	
	/**
	 * Goes through writeTrackRouteSet. A value that is not a TrackRoute throws ClassCastException.
	 */
	@Override
	public void write(Object value) {
		
		owner.writeTrackRouteSet((TrackRoute) value);
	}
	
	
	final Sink owner;
}
