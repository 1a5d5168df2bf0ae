/*
 * Casts the untyped value to Address2 and forwards it to the owning ItemWriter's writeAddress2.
 */
package app.adapter;

import app.railway.control.Address2;

class Address2Handler implements ItemWriter.ValueWriter {
	
	Address2Handler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeAddress2((Address2) value);
	}
	
	
	final ItemWriter owner;
}
