/*
 * Marks its target segment active when run; run does not use the controller it holds.
 */
package app.flow.path;

import app.railway.control.Segment;

class DeferredTask implements Runnable {

	final TrainRouteController controller;
	final Segment target;

	DeferredTask(TrainRouteController controller, Segment target) {
		this.controller = controller;
		this.target = target;
	}

	@Override public void run() {
		target.setActive(true);
	}
}
