/*
 * Casts the untyped value to PortTable and forwards it to the owning ItemWriter's writePortTable.
 */
package app.adapter;

import app.railway.control.PortTable;

class PortTableHandler implements ItemWriter.ValueWriter {
	
	PortTableHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writePortTable((PortTable) value);
	}
	
	
	final ItemWriter owner;
}
