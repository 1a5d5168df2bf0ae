package app.adapter;

import app.util.Values;

class DoubleHandler implements Sink.ValueWriter {
	
	DoubleHandler(Sink owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeDouble(Values.toDouble(value, 0.0));
	}
	
	
	final Sink owner;
}
