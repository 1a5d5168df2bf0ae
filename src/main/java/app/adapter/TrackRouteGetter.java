/*
 * Returns the TrackRoute produced by the owning Source's readAccessoryStateItems, without using
 * the requested type.
 */
package app.adapter;

import app.railway.control.TrackRoute;
import app.railway.control.Typed;

class TrackRouteGetter implements Source.ValueReader {
	
	@Override
	public TrackRoute read(Typed type) {
		
		return owner.readAccessoryStateItems();
	}
	
	
	final Source owner;
	
	
	TrackRouteGetter(Source owner) {
		
		this.owner = owner;
	}
}
