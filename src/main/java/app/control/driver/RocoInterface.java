/*
 * Sets up a serial connection at 19200 baud with no flow control, configured through the port,
 * baud rate and flow control keys, and owns one PollingModule that handles all responses.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * The default parameters for a serial connection to a Roco XpressNet station.
 *
 *
 */
public final class RocoInterface extends XpressNetBase {

	private final PollingModule pollingModule;


	/**
	 * Create a default RocoInterface.
	 */
	public RocoInterface() {
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_19200, FlowControl.NONE),
				ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
		// The module is built after super returns, passing this connection to it.
		pollingModule = new PollingModule(this);
	}

	@Override
	public PollingModule getResponseHandler() {
		return pollingModule;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.ROCO;
	}

}
