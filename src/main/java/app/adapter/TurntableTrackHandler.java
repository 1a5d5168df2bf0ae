/*
 * Casts the untyped value to TurntableTrack and forwards it to the owning ItemWriter's
 * writeTurntableTrack method.
 */
package app.adapter;

import app.railway.control.TurntableTrack;

class TurntableTrackHandler implements ItemWriter.ValueWriter {
	
	TurntableTrackHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeTurntableTrack((TurntableTrack) value);
	}
	
	
	final ItemWriter owner;
}
