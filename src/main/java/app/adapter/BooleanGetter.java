/*
 * Reads a Boolean through the owning Source's readBoolean and ignores the requested type.
 */
package app.adapter;

import app.railway.control.Typed;

class BooleanGetter implements Source.ValueReader {
	
	@Override
	public Boolean read(Typed type) {
		
		return owner.readBoolean();
	}
	
	
	final Source owner;
	
	
	BooleanGetter(Source owner) {
		
		this.owner = owner;
	}
}
