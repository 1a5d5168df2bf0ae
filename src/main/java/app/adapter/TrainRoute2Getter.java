/*
 * Returns the TrainRoute2 produced by the owning Source's readDirectionChange, without using the
 * requested type.
 */
package app.adapter;

import app.railway.control.TrainRoute2;
import app.railway.control.Typed;

class TrainRoute2Getter implements Source.ValueReader {
	
	@Override
	public TrainRoute2 read(Typed type) {
		
		return owner.readDirectionChange();
	}
	
	
	final Source owner;
	
	
	TrainRoute2Getter(Source owner) {
		
		this.owner = owner;
	}
}
