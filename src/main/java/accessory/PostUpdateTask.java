/*
 * Runnable that tells every listener in the car's listener set, read at run time, that the car
 * changed.
 */
package accessory;

import app.station.listeners.CarListener;

class PostUpdateTask implements Runnable {

	final AbstractCar owner;

	PostUpdateTask(final AbstractCar owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		for (CarListener l : owner.getListenerSet()) {
			l.onCarChanged(owner);
		}
	}

}
