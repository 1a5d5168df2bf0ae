package app.adapter;

import app.railway.control.TrainTypes;
import app.railway.control.Typed;

class TrainTypesGetter implements Source.ValueReader {
	
	/**
	 * The type argument is ignored. Reads train types from the owner.
	 */
	@Override
	public TrainTypes read(Typed type) {
		
		return owner.readTrainTypes();
	}
	
	
	final Source owner;
	
	
	TrainTypesGetter(Source owner) {
		
		this.owner = owner;
	}
}
