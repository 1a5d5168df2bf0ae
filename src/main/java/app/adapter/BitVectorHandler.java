/*
 * Casts the untyped value to BitVector and forwards it to the owning ItemWriter's writeBitVector.
 */
package app.adapter;

import app.railway.control.BitVector;

class BitVectorHandler implements ItemWriter.ValueWriter {
	
	BitVectorHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeBitVector((BitVector) value);
	}
	
	
	final ItemWriter owner;
}
