/*
 * Serial MX1 connection defaulting to 9600 baud with RTS/CTS and reporting DeviceType.MX1; its
 * SessionOptions, made once with this device as parent, is returned by every getResponseHandler
 * call and opens an Mx1Session per line.
 */
package app.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Represents a Zimo MX1 over RS232.
 */
public final class Mx1Device extends SerialConnection {

	private final SessionOptions options = new SessionOptions(this);

	public Mx1Device() {
		// 9600 baud with RTS/CTS; port, baud rate and flow control can be configured.
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.RTS_CTS),
				ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
	}

	@Override
	public SessionOptions getResponseHandler() {
		return options;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.MX1;
	}
}
