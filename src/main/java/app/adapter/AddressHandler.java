/*
 * Casts the untyped value to Address and forwards it to the owning ItemWriter's writeAddress.
 */
package app.adapter;

import app.railway.control.Address;

class AddressHandler implements ItemWriter.ValueWriter {
	
	AddressHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeAddress((Address) value);
	}
	
	
	final ItemWriter owner;
}
