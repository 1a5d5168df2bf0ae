/*
 * Casts the untyped value to DelayTimes and forwards it to the owning ItemWriter's writeDelayTimes
 * method.
 */
package app.adapter;

import app.railway.control.DelayTimes;

class DelayTimesHandler implements ItemWriter.ValueWriter {
	
	DelayTimesHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeDelayTimes((DelayTimes) value);
	}
	
	
	final ItemWriter owner;
}
