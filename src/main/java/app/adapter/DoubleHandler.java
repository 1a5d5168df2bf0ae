package app.adapter;

import app.util.Values;

class DoubleHandler implements ItemWriter.ValueWriter {
	
	DoubleHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeDouble(Values.toDouble(value, 0.0));
	}
	
	
	final ItemWriter owner;
}
