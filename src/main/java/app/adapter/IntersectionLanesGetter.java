/*
 * Reads IntersectionLanes through the owning Source's readIntersectionLanes, so the type argument
 * passed to read plays no part.
 */
package app.adapter;

import app.railway.control.IntersectionLanes;
import app.railway.control.Typed;

class IntersectionLanesGetter implements Source.ValueReader {
	
	@Override
	public IntersectionLanes read(Typed type) {
		
		return owner.readIntersectionLanes();
	}
	
	
	final Source owner;
	
	
	IntersectionLanesGetter(Source owner) {
		
		this.owner = owner;
	}
}
