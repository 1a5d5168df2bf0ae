/*
 * Casts the value to FeedbackSet2 and passes only its getItems() result to the owning ItemWriter's
 * writeItems.
 */
package app.adapter;

import app.railway.control.FeedbackSet2;

class ResultHandler implements ItemWriter.ValueWriter {
	
	ResultHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeItems(((FeedbackSet2) value).getItems());
	}
	
	
	final ItemWriter owner;
}
