package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * The default parameters for serial connections to S88 feedback modules
 * on an XpressNet interface.
 *
 */
public final class S88Interface extends XpressNetBase {

	private final S88Module module;

	
	/**
	 * Create a default S88Interface.
	 */
	public S88Interface() {
		// 9600 baud with RTS/CTS flow control; only port and baud rate keys are passed, unlike
		// RocoInterface.
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.RTS_CTS),
				ConfigKey.PORT, ConfigKey.BAUDRATE);
		// One module is created with the interface and returned on every call to
		// getResponseHandler.
		module = new S88Module(this);
	}

	@Override
	public S88Module getResponseHandler() {
		return module;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.S88_XPRESSNET_LI;
	}

}
