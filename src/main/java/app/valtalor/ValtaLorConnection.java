/*
 * Serial connection reported as DeviceType.RC_LINK that owns one ValtaLorFactory created with
 * itself and returns it from every getResponseHandler call.
 */
package app.valtalor;

import app.control.DeviceType;
import app.control.SerialConnection;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

public final class ValtaLorConnection extends SerialConnection
{
	private final ValtaLorFactory channelFactory;

	public ValtaLorConnection()
	{
		// Uses 19200 baud and RTS/CTS, with the remaining settings from createWithDefaults; only
		// PORT and FLOWCONTROL are passed as config keys.
		super(SerialSettings.createWithDefaults(BaudRate.BAUD_19200,FlowControl.RTS_CTS),ConfigKey.PORT,ConfigKey.FLOWCONTROL);
		channelFactory=new ValtaLorFactory(this);
	}

	@Override
	public ValtaLorFactory getResponseHandler()
	{
		return channelFactory;
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.RC_LINK;
	}
}
