/*
 * Notifier holding a manager and a train fixed at construction and passing them to a station
 * listener through trainChanged whenever notifyListener is called.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Train;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class TrainStateNotifier extends ListenerNotifier<StationListener> {
	final StationManager manager;
	final Train train;

	TrainStateNotifier(StationManager manager, ImmutableSet listeners, Train train) {
		super(listeners);
		this.manager = manager;
		this.train = train;
	}

	@Override
	protected void notifyListener(StationListener listener) {
		listener.trainChanged(this.manager, this.train);
	}
}
