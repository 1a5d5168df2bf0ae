/*
 * Adapter that forwards switch-listener events to an IntersectionController. Signal events call
 * onSignalChange without the SpanSet, and state events pass the train side on to onTrainChange.
 */
package app.railway.control;

import app.station.listeners.BaseSwitchListener;

/**
 * Forwards listener events to the owning controller.
 */
class ForwardingListener extends BaseSwitchListener {

	final IntersectionController owner;

	ForwardingListener(IntersectionController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleSignal(Target signal, SpanSet product) {
		owner.onSignalChange(signal);
	}

	@Override
	public void handleState(Target signal, GroupSide trainId) {
		owner.onTrainChange(signal, trainId);
	}
}
