/*
 * Returns the TrainConsist produced by the owning Source's readTrainConsist, without using the
 * requested type.
 */
package app.adapter;

import accessory.TrainConsist;
import app.railway.control.Typed;

class TrainTypesGetter implements Source.ValueReader {
	
	@Override
	public TrainConsist read(Typed type) {
		
		return owner.readTrainConsist();
	}
	
	
	final Source owner;
	
	
	TrainTypesGetter(Source owner) {
		
		this.owner = owner;
	}
}
