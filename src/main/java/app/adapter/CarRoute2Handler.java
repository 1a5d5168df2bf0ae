/*
 * Casts the untyped value to CarRoute2 and forwards it to the owning ItemWriter's writeCarRoute2.
 */
package app.adapter;

import app.railway.control.CarRoute2;

class CarRoute2Handler implements ItemWriter.ValueWriter {
	
	CarRoute2Handler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeCarRoute2((CarRoute2) value);
	}
	
	
	final ItemWriter owner;
}
