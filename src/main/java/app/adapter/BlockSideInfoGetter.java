/*
 * Reads a BlockSideInfo from the owning Source and ignores the requested type.
 */
package app.adapter;

import app.railway.control.BlockSideInfo;
import app.railway.control.NamedItemCache;
import app.railway.control.Typed;

import java.io.IOException;

class BlockSideInfoGetter implements Source.ValueReader {
	
	@Override
	public BlockSideInfo read(Typed type) throws IOException {
		
		// The cast sets which readBlockSideInfo overload gets the null argument, and any
		// IOException reaches the caller.
		return owner.readBlockSideInfo((NamedItemCache) null);
	}
	
	
	final Source owner;
	
	
	BlockSideInfoGetter(Source owner) {
		
		this.owner = owner;
	}
}
