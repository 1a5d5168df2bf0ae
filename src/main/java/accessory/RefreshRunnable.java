/*
 * A RUNNABLE THAT CALLS resetOutputs ON ITS ROUTE WHEN RUN ...
 */
package accessory;

class RefreshRunnable implements Runnable {
	final TrackRoute route;
	
	RefreshRunnable(TrackRoute route) {this.route = route;}
	
	@Override
	public void run() {
		route.resetOutputs();
	}
}
