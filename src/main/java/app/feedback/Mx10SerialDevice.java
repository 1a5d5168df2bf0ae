/*
 * RS232 variant of the device: a serial connection whose config is built with the network flag
 * cleared, reporting the serial device type.
 */
package app.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Represents an Mx10 over RS232.
 * 
 */
public final class Mx10SerialDevice extends SerialConnection implements Mx10Variant {

	private final Mx10Config protocol = new Mx10Config(this,false);

	/**
	 * Creates a new instance.
	 */
	public Mx10SerialDevice() {

		// Defaults are 19200 baud with RTS/CTS flow control, and port, baud rate and flow control
		// are the settings exposed for configuration.
		super(SerialSettings.createWithDefaults( //
				BaudRate.BAUD_19200, FlowControl.RTS_CTS), //
				ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
	}

	@Override
	public Mx10Config getResponseHandler() {
		return protocol;
	}

	@Override
	public DeviceType getType() {

		return DeviceType.MX10S;
	}
}
