/*
 * Casts the untyped value to SpeedLimits and forwards it to the owning ItemWriter's
 * writeSpeedLimits method.
 */
package app.adapter;

import app.railway.control.SpeedLimits;

class SpeedLimitsHandler implements ItemWriter.ValueWriter {
	
	SpeedLimitsHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeSpeedLimits((SpeedLimits) value);
	}
	
	
	final ItemWriter owner;
}
