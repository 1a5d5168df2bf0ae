/*
 * Reads a SignalChain through the owning Source's readSignalChain and leaves the type argument of
 * read unused.
 */
package app.adapter;

import app.railway.control.SignalChain;
import app.railway.control.Typed;

class SignalChainGetter implements Source.ValueReader {
	
	@Override
	public SignalChain read(Typed type) {
		
		return owner.readSignalChain();
	}
	
	
	final Source owner;
	
	
	SignalChainGetter(Source owner) {
		
		this.owner = owner;
	}
}
