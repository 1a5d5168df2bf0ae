/*
 * Route steps valued 0 to 2, with labels translated from keys built from the lower-case name, so
 * START uses "route.start".
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * Steps of a route
 * 
 *
 */
public enum RouteStep implements IntValued<RouteStep>, LayoutMarker {

	START(0),

	FINISH(1),

	STOP(2);

	private static final EnumValueMap<RouteStep> LOOKUP = EnumValueMap.of(
		values());

	private final int value;
	private final String label;

	private RouteStep(int value) {
		this.value = value;
		this.label = Messages.translate(("route." + name().toLowerCase()));
	}

	@Override
	public RouteStep forValue(int val) {
		// Unknown values return the receiver, so STOP.forValue(7) is STOP.
		return LOOKUP.getOrDefault(val, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
