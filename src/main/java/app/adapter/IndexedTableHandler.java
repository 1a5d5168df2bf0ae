/*
 * Casts the untyped value to IndexedTable and forwards it to the owning ItemWriter's
 * writeIndexedTable method.
 */
package app.adapter;

import app.railway.control.IndexedTable;

class IndexedTableHandler implements ItemWriter.ValueWriter {
	
	IndexedTableHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeIndexedTable((IndexedTable) value);
	}
	
	
	final ItemWriter owner;
}
