/*
 * Reads a LaneSideInfo from the owning Source and ignores the requested type.
 */
package app.adapter;

import app.railway.control.LaneSideInfo;
import app.railway.control.NamedItemCache;
import app.railway.control.Typed;

import java.io.IOException;

class StreamLoader implements Source.ValueReader {
	
	@Override
	public LaneSideInfo read(Typed type) throws IOException {
		
		// The cast sets which readLaneSideInfo overload gets the null argument, and any
		// IOException from it reaches the caller.
		return owner.readLaneSideInfo((NamedItemCache) null);
	}
	
	
	final Source owner;
	
	
	StreamLoader(Source owner) {
		
		this.owner = owner;
	}
}
