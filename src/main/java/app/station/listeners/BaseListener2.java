package app.station.listeners;

import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;

/**
 * Car collection events; callbacks do nothing until overridden.
 */
public abstract class BaseListener2 extends ListenerAdapter implements SessionListener {

	/**
	 * Creates a new {@code BaseListener2} instance.
	 */
	public BaseListener2() {
		// nothing
	}

	public void onManagerChanged(TrackItemManager _manager) {
		// empty implementation
	}

	public void onBlockChanged(TrackItemManager _manager, TrackBlock _car) {
		// empty implementation
	}

	public void onItemRemoved(TrackItemManager _manager, TrackBlock _car) {
		// empty implementation
	}

	public void onItemPropertyChanged(TrackItemManager _manager, TrackBlock _car, CarProperty _property, Object _value) {
		// empty implementation
	}

	public void onBlockPropertyChanged(TrackItemManager _manager, TrackBlock _car, CarProperty _property, Object _value) {
		// empty implementation
	}

	public void onChange(TrackItemManager _manager, TrackBlock _car, CarProperty _property, Object _value) {
		// empty implementation
	}

}
