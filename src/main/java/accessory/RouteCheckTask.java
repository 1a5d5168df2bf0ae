/*
 * Runnable that calls checkStateChange on one RouteStateMachine, so that the check can be handed
 * to a scheduler with a delay.
 */
package accessory;

/**
 * State change detection task
 * 
 * 
 */
class RouteCheckTask implements Runnable {
	final RouteStateMachine route;

	RouteCheckTask(RouteStateMachine route) {
		this.route = route;
	}

	@Override
	public void run() {
		route.checkStateChange();
	}

}
