/*
 * Parses a route list whose entries are vehicle names, resolving each through lookupVehicle, and
 * turns the routes plus the selected index into a SignalChain.
 */
package app.layout.xml;

import app.railway.control.SignalChain;
import app.railway.control.Vehicle;

public final class ItemSetHandler extends RouteListParser<Vehicle, SignalChain> {

	public ItemSetHandler(LayoutSource layout) {
		super(layout);
	}

	@Override
	public SignalChain getValue() {
		return createSet();
	}

	public SignalChain createSet() {
		return SignalChain.fromListAt(getSelectedIndex(), getRoutes());
	}

	@Override
	protected Vehicle convert(String value) {
		return lookupVehicle(value);
	}
}
