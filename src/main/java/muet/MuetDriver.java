/*
 * Serial device entry for the Müt interface: it defaults to 19200 baud with RTS/CTS flow control,
 * passes the port and baud rate keys to the base controller, and returns its single MuetConfig as
 * the response handler.
 */
package muet;

import app.control.DeviceType;
import app.control.accessory.SerialController;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Encapsulates the Muet interface.
 */
public final class MuetDriver extends SerialController {

	private final MuetConfig config = new MuetConfig(this);

	public MuetDriver() {
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_19200, FlowControl.RTS_CTS),
			ConfigKey.PORT, ConfigKey.BAUDRATE);
	}

	@Override
	public MuetConfig getResponseHandler() {
		return config;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.MUET;
	}
}
