package app.adapter;

import app.railway.control.StateMapping;

class StateMappingHandler implements Sink.ValueWriter {
	
	StateMappingHandler(Sink owner) {
		
		this.owner = owner;
	}
	
	
	/**
	 * Casts without checking, so a value that is not a StateMapping throws ClassCastException.
	 */
	@Override
	public void write(Object value) {
		
		owner.writeStateMapping((StateMapping) value);
	}
	
	
	final Sink owner;
}
