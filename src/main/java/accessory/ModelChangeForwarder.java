/*
 * Turns wagon events into calls on one train: added, value and direction events each map to a
 * single train method, and property changes are routed by property kind in the switch below.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.Session;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.railway.control.Gauge;
import app.station.listeners.AbstractVehicleListener;

/**
 * Forwards wagon changes to the owning train.
 */
class ModelChangeForwarder extends AbstractVehicleListener {
	/**
	 * The object to notify
	 */
	final Train target;
	
	ModelChangeForwarder(Train target) {
		super();
		this.target = target;
	}

	@Override
	public void onAdded(Wagon wagon) {
		target.onSessionChanged(wagon);
	}

	@Override
	public void onValueChanged(Wagon wagon, int index) {
		target.onDecoupleRequested(wagon, index);
	}
	
	@Override
	public void onDirectionChanged(Wagon wagon, Direction direction) {
		// The wagon is first looked up in the train's own consist, and that consist entry is what
		// applyRef receives.
		target.applyRef(target.getConsist().findWagon(wagon));
	}
	
	@Override
	public void onPropertyChanged(Wagon wagon, WagonProperty property, Object o) {
		switch (property) {
		case LENGTH:
			// the consist reads the lengths of its elements when asked
			break;
		case NAME:
			target.onRouteRemoved(wagon, (String)o);
			break;
		case GAUGE:
			target.onGaugeChanged(wagon, (Gauge)o);
			break;
		case CABIN:
			// The wagon itself is cast to Session, so a wagon not of that type throws
			// ClassCastException here.
			target.onSessionAdded((Session)wagon);
			break;
		case FEEDBACK_OFFSETS:
			target.onSessionRemoved(wagon);
			break;
		case DESCRIPTION:
			target.onRouteRenamed(wagon, (String)o);
			break;
		default:
			break;
		}
	}
	
}
