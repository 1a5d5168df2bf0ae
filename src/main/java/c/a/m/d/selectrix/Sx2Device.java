/*
 * Serial controller of type ZS2 whose response handler is a single Sx2Settings, created with the
 * device and bound to it.
 */
package c.a.m.d.selectrix;

import app.control.DeviceType;
import app.control.accessory.SerialController;

final public class Sx2Device extends SerialController {
	private final Sx2Settings settings = new Sx2Settings(this);

	@Override
	public Sx2Settings getResponseHandler() {
		return settings;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.ZS2;
	}
}
