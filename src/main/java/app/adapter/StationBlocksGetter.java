/*
 * Reads StationBlocks through the owning Source's readStationBlocks, so the type argument passed
 * to read plays no part.
 */
package app.adapter;

import app.railway.control.StationBlocks;
import app.railway.control.Typed;

class StationBlocksGetter implements Source.ValueReader {
	
	@Override
	public StationBlocks read(Typed type) {
		
		return owner.readStationBlocks();
	}
	
	
	final Source owner;
	
	
	StationBlocksGetter(Source owner) {
		
		this.owner = owner;
	}
}
