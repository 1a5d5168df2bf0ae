package app.adapter;

import app.railway.control.DelayTimes;

class DelayTimesHandler implements Sink.ValueWriter {
	
	DelayTimesHandler(Sink owner) {
		
		this.owner = owner;
	}
	
	
	/**
	 * Casts without checking, so a value that is not a DelayTimes throws ClassCastException.
	 */
	@Override
	public void write(Object value) {
		
		owner.writeDelayTimes((DelayTimes) value);
	}
	
	
	final Sink owner;
}
