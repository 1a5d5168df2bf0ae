/*
 * Runnable that first sets the train's config to NON_ARRIVAL and then registers the owner's first
 * action for that train.
 */
package accessory;

import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.StopIssue;

class ArrivalTask implements Runnable {

	final ItemRegistry owner;
	final Segment train;

	ArrivalTask(final ItemRegistry owner, final Segment train) {
		this.owner = owner;
		this.train = train;
	}

	@Override
	public void run() {
		this.train.applyConfig(StopIssue.NON_ARRIVAL);
		RouteUtils.addFirstAction(owner, train);
	}

}
