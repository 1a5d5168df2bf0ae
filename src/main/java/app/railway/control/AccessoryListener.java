/*
 * Declares an Operable over ConnectionListener that reads, writes and tests a BlockResolver state
 * per VehicleType, and receives callbacks as DeviceEntry items are added, updated, changed in
 * value or type, or removed.
 */
package app.railway.control;

import app.station.listeners.ConnectionListener;

public interface AccessoryListener extends Operable<ConnectionListener> {
	BlockResolver getState(final VehicleType location);

	void setState(final VehicleType location, final BlockResolver state);

	void onAdded(final DeviceEntry entry);

	void onValueChanged(final DeviceEntry entry, final float value, final String errorMessage);

	void onTypeChanged(final DeviceEntry entry, final Valued type);

	void onRemoved(final DeviceEntry entry);

	boolean isState(final VehicleType location, final BlockResolver state);

	void onUpdated(final DeviceEntry entry);
}
