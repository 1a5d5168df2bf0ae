/*
 * Reads an ItemFilter through the owning Source's readItemFilter and leaves the type argument of
 * read unused.
 */
package app.adapter;

import app.railway.control.ItemFilter;
import app.railway.control.Typed;

class ItemFilterGetter implements Source.ValueReader {
	
	@Override
	public ItemFilter read(Typed type) {
		
		return owner.readItemFilter();
	}
	
	
	final Source owner;
	
	
	ItemFilterGetter(Source owner) {
		
		this.owner = owner;
	}
}
