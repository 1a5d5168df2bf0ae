/*
 * Converts the value with Values.toFloat(value, 0f) and writes the resulting float through the
 * owning ItemWriter.
 */
package app.adapter;

import app.util.Values;

class FloatHandler implements ItemWriter.ValueWriter {
	
	FloatHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeFloat(Values.toFloat(value, 0f));
	}
	
	
	final ItemWriter owner;
}
