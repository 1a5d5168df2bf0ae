/*
 * Serial device entry for the FCC interface: it defaults to 230400 baud with no flow control,
 * passes the port and baud rate keys to the base controller, and returns its single FccConfig as
 * the response handler.
 */
package fcc;

import app.control.DeviceType;
import app.control.accessory.SerialController;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

public final class FccDevice extends SerialController {

	private final FccConfig config = new FccConfig(this);

	public FccDevice() {
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_230400, FlowControl.NONE),
			ConfigKey.PORT, ConfigKey.BAUDRATE);
	}

	@Override
	public FccConfig getResponseHandler() {
		return config;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.FCC;
	}
}
