/*
 * File-based connection for the USB variant. It opens a device path numbered by its
 * DeviceNumberSetting, which is also its response handler.
 */
package app.control.station;

import app.control.DeviceType;
import app.control.FileConnection;

public final class Hsi88UsbDevice extends FileConnection
{
	private final DeviceNumberSetting deviceNumberSetting = new DeviceNumberSetting(this);

	//================================================================================================================================================	
	
	public Hsi88UsbDevice()
	{
		super(512);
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
		return DeviceType.HSI88_USB;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public String getFileName()
	{
		// The Java literal yields \\.\HsiUsb followed by the number, a Windows device-namespace
		// path, e.g. \\.\HsiUsb1 for the default number 1.
		return "\\\\.\\HsiUsb" + deviceNumberSetting.getDeviceNumber();
	}
}
