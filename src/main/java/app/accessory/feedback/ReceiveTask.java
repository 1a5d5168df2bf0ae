/*
 * Carries a segment, reservation and flag, and calls the owner's onTrainRouteChanged with them
 * when run, so the notification can be run later on any thread.
 */
package app.accessory.feedback;

import app.railway.control.BlockReservation;
import app.railway.control.Segment;

/**
 * ReceiveTask passes a train route change to the owner.
 */
class ReceiveTask implements Runnable {

	final BlockLinker owner;
	final Segment event;
	final BlockReservation handler;
	final boolean flag;

	ReceiveTask(BlockLinker owner, Segment event, BlockReservation handler, boolean flag) {
		this.owner = owner;
		this.event = event;
		this.handler = handler;
		this.flag = flag;
	}

	@Override
	public void run() {
		owner.onTrainRouteChanged(event, handler, flag);
	}
}
