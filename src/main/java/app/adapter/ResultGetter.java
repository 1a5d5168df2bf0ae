/*
 * Builds a FeedbackSet2 from a list that the owning Source reads against a ModelRepository.
 */
package app.adapter;

import app.railway.control.FeedbackSet2;
import app.railway.control.ModelRepository;
import app.railway.control.Typed;

class ResultGetter implements Source.ValueReader {
	
	@Override
	public FeedbackSet2 read(Typed type) {
		
		// The repository is fetched from the Source's layout on every call, so each read uses the
		// layout of that moment.
		ModelRepository repo = owner.getLayout().getTurntable();
		
		return FeedbackSet2.of(owner.readList(repo));
	}
	
	
	final Source owner;
	
	
	ResultGetter(Source owner) {
		
		this.owner = owner;
	}
}
