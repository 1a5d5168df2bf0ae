/*
 * Reads a FunctionSet through the owning Source's readFunctionSet and leaves the type argument of
 * read unused.
 */
package app.adapter;

import app.railway.control.Typed;
import accessory.FunctionSet;

class FunctionSetGetter implements Source.ValueReader {
	
	@Override
	public FunctionSet read(Typed type) {
		
		return owner.readFunctionSet();
	}
	
	
	final Source owner;
	
	
	FunctionSetGetter(Source owner) {
		
		this.owner = owner;
	}
}
