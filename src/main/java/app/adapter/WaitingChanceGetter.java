/*
 * Returns the WaitingChance produced by the owning Source's readBlockOrder and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.railway.control.Typed;
import app.railway.control.WaitingChance;

class WaitingChanceGetter implements Source.ValueReader {
	
	@Override
	public WaitingChance read(Typed type) {
		
		return owner.readBlockOrder();
	}
	
	
	final Source owner;
	
	
	WaitingChanceGetter(Source owner) {
		
		this.owner = owner;
	}
}
