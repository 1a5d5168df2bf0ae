/*
 * Forwards rolling-stock events to a RouteStateMachine: onRemoved calls its onTurnoutAdded and
 * onStateChanged calls its onTurnoutRemoved, each with the stock only; the position value is
 * dropped.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class SectionListenerAdapter2 extends EmptyLocListener {

	final RouteStateMachine tower;

	SectionListenerAdapter2(RouteStateMachine tower) {
		this.tower = tower;
	}

	@Override
	public void onRemoved(RollingStock loc) {
		tower.onTurnoutAdded(loc);
	}

	@Override
	public void onStateChanged(RollingStock loc, TimedValue position) {
		tower.onTurnoutRemoved(loc);
	}

}
