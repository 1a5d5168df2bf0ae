/*
 * Vehicle listener that turns each forwarded vehicle event into a type-change call on the owning
 * Station.
 */
package accessory;

import app.railway.control.Vehicle2;
import app.station.listeners.VehicleListenerAdapter;

class ForwardingListener3 extends VehicleListenerAdapter {
	final Station owner;

	ForwardingListener3(Station station) {
		owner = station;
	}

	@Override
    public void forwardEvent(Vehicle2 vehicle) {
		owner.onTypeChanged(vehicle);
	}
}
