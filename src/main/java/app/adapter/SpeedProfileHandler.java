/*
 * Casts the untyped value to SpeedProfile and forwards it to the owning ItemWriter's
 * writeSpeedProfile method.
 */
package app.adapter;

import app.railway.control.SpeedProfile;

class SpeedProfileHandler implements ItemWriter.ValueWriter {
	
	SpeedProfileHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeSpeedProfile((SpeedProfile) value);
	}
	
	
	final ItemWriter owner;
}
