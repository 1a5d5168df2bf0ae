/*
 * Intellibox USB variant of the BrivoMex serial port. It sets the new-functions flag, runs at
 * 115200 baud without flow control and exposes only the port and baud rate as config keys.
 */
package app.brivomex;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Een aansluiting op BrivoMex via Intellibox via USB.
 */
public final class IntelliboxUsbPort extends BrivoMexSerialPort {

	public IntelliboxUsbPort() {
		super(true, SerialSettings.createWithDefaults(BaudRate.BAUD_115200, FlowControl.NONE), ConfigKey.PORT, ConfigKey.BAUDRATE);
	}

	@Override
	public DeviceType getType() {
		return DeviceType.INTELLIBOX_USB;
	}

}
