/*
 * Reads a FeedbackSet through the owning Source's readFeedbackSet and leaves the type argument of
 * read unused.
 */
package app.adapter;

import app.railway.control.FeedbackSet;
import app.railway.control.Typed;

class FeedbackSetGetter implements Source.ValueReader {
	
	@Override
	public FeedbackSet read(Typed type) {
		
		return owner.readFeedbackSet();
	}
	
	
	final Source owner;
	
	
	FeedbackSetGetter(Source owner) {
		
		this.owner = owner;
	}
}
