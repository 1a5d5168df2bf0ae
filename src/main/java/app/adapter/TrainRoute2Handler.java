/*
 * Casts the untyped value to TrainRoute2 and forwards it to the owning ItemWriter's
 * writeTrainRoute2 method.
 */
package app.adapter;

import app.railway.control.TrainRoute2;

class TrainRoute2Handler implements ItemWriter.ValueWriter {
	
	TrainRoute2Handler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeTrainRoute2((TrainRoute2) value);
	}
	
	
	final ItemWriter owner;
}
