/*
 * Abstract serial XpressNet connection that also acts as an XpressNetListener; it only fixes the
 * first SerialConnection constructor argument to 0x80.
 */
package app.control.driver;

import app.control.SerialConnection;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Base of the serial XpressNet connections.
 * 
 */
public abstract class XpressNetBase extends SerialConnection implements XpressNetListener {

	public XpressNetBase(SerialSettings settings, ConfigKey... keys) {
		super(0x80, settings, keys);
	}

}
