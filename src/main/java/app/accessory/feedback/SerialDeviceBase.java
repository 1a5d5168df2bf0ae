/*
 * Serial connection base for feedback units. It fixes the line at 19200 baud, one stop bit, odd
 * parity and no flow control, and takes its port from ConfigKey.PORT.
 */
package app.accessory.feedback;

import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/**
 * Base class for connections to feedback units.
 */
public abstract class SerialDeviceBase extends SerialConnection
{
	public SerialDeviceBase()
	{
		super(128, SerialSettings.createWithParity(BaudRate.BAUD_19200, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE), ConfigKey.PORT);
	}
}
