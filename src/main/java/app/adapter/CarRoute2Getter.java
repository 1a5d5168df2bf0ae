/*
 * Returns what the owning Source's readCarRoutes yields as a CarRoute2, ignoring the requested
 * type.
 */
package app.adapter;

import app.railway.control.CarRoute2;
import app.railway.control.Typed;

class CarRoute2Getter implements Source.ValueReader {
	
	@Override
	public CarRoute2 read(Typed type) {
		
		return owner.readCarRoutes();
	}
	
	
	final Source owner;
	
	
	CarRoute2Getter(Source owner) {
		
		this.owner = owner;
	}
}
