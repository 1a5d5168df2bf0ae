/*
 * Casts the untyped value to LengthLimits and forwards it to the owning ItemWriter's
 * writeLengthLimits method.
 */
package app.adapter;

import app.railway.control.LengthLimits;

class LengthLimitsHandler implements ItemWriter.ValueWriter {
	
	LengthLimitsHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeLengthLimits((LengthLimits) value);
	}
	
	
	final ItemWriter owner;
}
