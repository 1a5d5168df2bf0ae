/*
 * Returns the PowerReading produced by the owning Source's readCurrentLimits and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.railway.control.PowerReading;
import app.railway.control.Typed;

class MeasurementsGetter implements Source.ValueReader {
	
	@Override
	public PowerReading read(Typed type) {
		
		return owner.readCurrentLimits();
	}
	
	
	final Source owner;
	
	
	MeasurementsGetter(Source owner) {
		
		this.owner = owner;
	}
}
