/*
 * Returns the SpeedLimits produced by the owning Source's readSpeedLimits and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.railway.control.SpeedLimits;
import app.railway.control.Typed;

class ProcessGetter implements Source.ValueReader {
	
	@Override
	public SpeedLimits read(Typed type) {
		
		return owner.readSpeedLimits();
	}
	
	
	final Source owner;
	
	
	ProcessGetter(Source owner) {
		
		this.owner = owner;
	}
}
