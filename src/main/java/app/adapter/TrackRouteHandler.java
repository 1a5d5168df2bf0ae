/*
 * Casts the untyped value to TrackRoute and forwards it to the owning ItemWriter's
 * writeTrackRouteSet method.
 */
package app.adapter;

import app.railway.control.TrackRoute;

class TrackRouteHandler implements ItemWriter.ValueWriter {
	
	TrackRouteHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeTrackRouteSet((TrackRoute) value);
	}
	
	
	final ItemWriter owner;
}
