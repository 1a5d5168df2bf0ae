/*
 * Casts the untyped value to StatePair and forwards it to the owning ItemWriter's writeStatePair.
 */
package app.adapter;

import app.railway.control.StatePair;

class StatePairHandler implements ItemWriter.ValueWriter {
	
	StatePairHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeStatePair((StatePair) value);
	}
	
	
	final ItemWriter owner;
}
