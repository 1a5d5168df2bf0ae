/*
 * Casts the untyped value to FeedbackSet and forwards it to the owning ItemWriter's
 * writeFeedbackSet method.
 */
package app.adapter;

import app.railway.control.FeedbackSet;

class FeedbackSetHandler implements ItemWriter.ValueWriter {
	
	FeedbackSetHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeFeedbackSet((FeedbackSet) value);
	}
	
	
	final ItemWriter owner;
}
