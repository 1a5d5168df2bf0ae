/*
 * Casts the untyped value to StateMapping and forwards it to the owning ItemWriter's
 * writeStateMapping method.
 */
package app.adapter;

import app.railway.control.StateMapping;

class StateMappingHandler implements ItemWriter.ValueWriter {
	
	StateMappingHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeStateMapping((StateMapping) value);
	}
	
	
	final ItemWriter owner;
}
