/*
 * Returns the DeviceGroup produced by the owning Source's readDeviceCurves, without using the
 * requested type.
 */
package app.adapter;

import app.device.model.DeviceGroup;
import app.railway.control.Typed;

class DeviceGroupGetter implements Source.ValueReader {
	
	@Override
	public DeviceGroup read(Typed type) {
		
		return owner.readDeviceCurves();
	}
	
	
	final Source owner;
	
	
	DeviceGroupGetter(Source owner) {
		
		this.owner = owner;
	}
}
