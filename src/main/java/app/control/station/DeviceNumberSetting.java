/*
 * Configuration module for a numbered station device. It stores the device number under
 * DEVICE_NUMBER, with 1 used when none is set, and creates an Hsi88Driver for each stream pair.
 * Hsi88UsbDevice reads the number to build its device file name.
 */
package app.control.station;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.Module;
import app.control.ProtocolSession;
import app.control.StreamPair;

public final class DeviceNumberSetting extends Module
{
	public DeviceNumberSetting(BaseConnection device)
	{
		super(device, 3);
	}
	
	//================================================================================================================================================

	@Override
	public ProtocolSession createInterface(StreamPair streams)
	{
		return new Hsi88Driver(streams, this);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	public void setDeviceNumber(int value)
	{
		setIntValue(ConfigKey.DEVICE_NUMBER, value, 1);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getDeviceNumber()
	{
			// Defaults to 1 when nothing has been configured.
			return getIntValue(ConfigKey.DEVICE_NUMBER, 1);
	}
}
