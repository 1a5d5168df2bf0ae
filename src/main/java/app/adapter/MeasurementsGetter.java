package app.adapter;

import app.measurement.Measurements;
import app.railway.control.Typed;

class MeasurementsGetter implements Source.ValueReader {
	
	/**
	 * The type argument is ignored. Reads measurements from the owner.
	 */
	@Override
	public Measurements read(Typed type) {
		
		return owner.readMeasurements();
	}
	
	
	final Source owner;
	
	
	MeasurementsGetter(Source owner) {
		
		this.owner = owner;
	}
}
