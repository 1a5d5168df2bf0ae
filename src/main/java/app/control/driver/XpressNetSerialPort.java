/*
 * Abstract serial XpressNet connection that also takes on IpDeviceInterface; it adds no behaviour
 * to XpressNetBase.
 */
package app.control.driver;

import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * XpressNet connection over a serial port.
 * 
 */
public abstract class XpressNetSerialPort extends XpressNetBase implements IpDeviceInterface {

	public XpressNetSerialPort(SerialSettings settings, ConfigKey... keys) {
		super(settings, keys);
	}

}
