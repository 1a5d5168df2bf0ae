/*
 * Casts the untyped value to StateValue and forwards it to the owning ItemWriter's writeStateValue
 * method.
 */
package app.adapter;

import app.railway.control.StateValue;

class StateValueHandler implements ItemWriter.ValueWriter {
	
	StateValueHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeStateValue((StateValue) value);
	}
	
	
	final ItemWriter owner;
}
