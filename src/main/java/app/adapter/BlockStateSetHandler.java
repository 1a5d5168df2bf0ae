/*
 * Casts the value to BlockStateSet and passes it to the owning ItemWriter's writeBlockState
 * method.
 */
package app.adapter;

import app.railway.control.BlockStateSet;

class BlockStateSetHandler implements ItemWriter.ValueWriter {
	
	BlockStateSetHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeBlockState((BlockStateSet) value);
	}
	
	
	final ItemWriter owner;
}
