/*
 * Serial device for the UCCI protocol that answers response queries through a 32-output decoder
 * family bound to UCCI.
 */
package app.accessory.feedback;

import app.control.DeviceType;
import app.accessory.mode.OutputType;

public final class UcciDriver extends SerialDeviceBase {

	/**
	 * The family keeps this device as its connection.
	 */
	private final Decoder32Family family = new Decoder32Family(this, OutputType.UCCI);

	@Override
	public Decoder32Family getResponseHandler() {
		return family;
	}


	@Override
	public DeviceType getType() {
		return DeviceType.UCCI;
	}

}
