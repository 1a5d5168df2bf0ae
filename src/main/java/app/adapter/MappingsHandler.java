/*
 * Casts the untyped value to Mappings and forwards it to the owning ItemWriter's writeMappings.
 */
package app.adapter;

import app.railway.control.Mappings;

class MappingsHandler implements ItemWriter.ValueWriter {
	
	MappingsHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeMappings((Mappings) value);
	}
	
	
	final ItemWriter owner;
}
