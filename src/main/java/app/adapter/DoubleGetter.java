/*
 * Reads a Double through the owning Source's readDouble and ignores the requested type.
 */
package app.adapter;

import app.railway.control.Typed;

class DoubleGetter implements Source.ValueReader {
	
	@Override
	public Double read(Typed type) {
		
		return owner.readDouble();
	}
	
	
	final Source owner;
	
	
	DoubleGetter(Source owner) {
		
		this.owner = owner;
	}
}
