/*
 * Describes the serial link to the turntable interface: 19200 baud, one stop bit, no parity and
 * RTS/CTS flow control, configurable by port and baud rate. It creates its TurntableDriver once,
 * returns it as the response handler and reports the DTC device type.
 */
package app.dtc.turntable;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class TurntableDescriptor extends SerialConnection {

	private final TurntableDriver driver;

	public TurntableDescriptor() {
		super(SerialSettings.createWithParity(BaudRate.BAUD_19200, StopBits.ONE_BIT, Parity.NONE, 
				                               FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE);
		this.driver = new TurntableDriver(this);
	}

	@Override
	public TurntableDriver getResponseHandler() {
		return driver;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.DTC;
	}

}
