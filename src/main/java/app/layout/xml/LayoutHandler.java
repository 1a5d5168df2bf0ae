package app.layout.xml;

import app.railway.control.SignalChain;
import app.railway.control.Vehicle;

/**
 * Reads the train routes of a train.
 */
public final class LayoutHandler extends RouteListParser<Vehicle, SignalChain> {

	public LayoutHandler(LayoutSource source) {
		super(source);
	}

	@Override
	public SignalChain getValue() {
		return SignalChain.fromListAt(getSelectedIndex(), getRoutes());
	}

	@Override
	protected Vehicle convert(String name) {
		return lookupVehicle(name);
	}
}
