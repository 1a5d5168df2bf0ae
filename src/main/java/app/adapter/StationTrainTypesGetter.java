/*
 * Returns the StationTrainTypes produced by the owning Source's readTrainTypes and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.railway.control.Typed;
import app.railway.control.StationTrainTypes;

class StationTrainTypesGetter implements Source.ValueReader {
	
	@Override
	public StationTrainTypes read(Typed type) {
		
		return owner.readTrainTypes();
	}
	
	
	final Source owner;
	
	
	StationTrainTypesGetter(Source owner) {
		
		this.owner = owner;
	}
}
