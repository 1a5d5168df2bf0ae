/*
 * Answers any read with the measurement-device list taken from the shared Source, ignoring the
 * inquiry.
 */
package app.adapter;

import app.railway.control.DeviceList;
import app.railway.control.Typed;

class SettingsSupplier
implements Source.ValueReader {

	final Source hub;

	SettingsSupplier(Source value) {
		hub = value;
	}

	@Override
	public DeviceList read(Typed inquiry) {
		return hub.readMeasurementDevices();
	}
}
