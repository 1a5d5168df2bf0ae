/*
 * Serial connection base whose no-argument constructor uses default settings of 9600 baud without
 * flow control, configurable by port, baud rate and stop bits. Its fallback is always a new
 * AccessoryDispatcher on the response handler.
 */
package app.control.accessory;

import app.control.DemoController;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

public abstract class SerialController extends SerialConnection {

	protected SerialController() {
		this(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.NONE), ConfigKey.PORT, ConfigKey.BAUDRATE,
				ConfigKey.STOPBITS);
	}

	protected SerialController(SerialSettings defaultSettings, ConfigKey... keys) {
		super(defaultSettings, keys);
	}

	@Override
	protected final DemoController createFallback() {
		return new AccessoryDispatcher(getResponseHandler());
	}

}
