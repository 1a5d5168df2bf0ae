/*
 * Reads a CrossingPoint through the owning Source's readCrossingPoint and leaves the type argument
 * of read unused.
 */
package app.adapter;

import app.railway.control.CrossingPoint;
import app.railway.control.Typed;

class CrossingPointGetter implements Source.ValueReader {
	
	@Override
	public CrossingPoint read(Typed type) {
		
		return owner.readCrossingPoint();
	}
	
	
	final Source owner;
	
	
	CrossingPointGetter(Source owner) {
		
		this.owner = owner;
	}
}
