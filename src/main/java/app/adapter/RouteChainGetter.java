/*
 * Returns the RouteChain produced by the owning Source's readCarRouteList and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.railway.control.RouteChain;
import app.railway.control.Typed;

class RouteChainGetter implements Source.ValueReader {
	
	@Override
	public RouteChain read(Typed type) {
		
		return owner.readCarRouteList();
	}
	
	
	final Source owner;
	
	
	RouteChainGetter(Source owner) {
		
		this.owner = owner;
	}
}
