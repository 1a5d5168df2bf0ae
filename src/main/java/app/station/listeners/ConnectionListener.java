/*
 * Reports state, entry and entry-value changes of a connection; that connection type is
 * app.railway.control's AccessoryListener, not this package's interface of that name.
 */
package app.station.listeners;

import app.railway.control.AccessoryListener;
import app.railway.control.DeviceEntry;
import app.railway.control.Valued;
import app.railway.control.VehicleType;

public interface ConnectionListener extends Listener {

	void onStateChanged(AccessoryListener _connection, VehicleType _type);

	void onEntryChanged(AccessoryListener _connection, DeviceEntry _entry);

	void onEntryValueChanged(AccessoryListener _connection, DeviceEntry _entry, Valued _updated);
	
}
