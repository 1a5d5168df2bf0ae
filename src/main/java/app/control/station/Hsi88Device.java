/*
 * Serial connection for the station interface, defaulting to 9600 baud with RTS/CTS flow control
 * and a configurable port. It owns one DeviceNumberSetting, which serves as its response handler
 * and creates the driver for each session.
 */
package app.control.station;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

public final class Hsi88Device extends SerialConnection
{
	private final DeviceNumberSetting deviceNumberSetting = new DeviceNumberSetting(this);

	//================================================================================================================================================	
	
	public Hsi88Device()
	{
		// ConfigKey here is the serial library's key type, not the application's.
		this(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.RTS_CTS), ConfigKey.PORT);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	protected Hsi88Device(SerialSettings defaultSettings, ConfigKey... properties)
	{
		// Lets subclasses supply other serial defaults and configuration keys.
		super(defaultSettings, properties);
	}
	
	//================================================================================================================================================	
	
	@Override
	public DeviceNumberSetting getResponseHandler()
	{
		return deviceNumberSetting;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public DeviceType getType()
	{
		return DeviceType.HSI88;
	}
}
