/*
 * Serial feedback device whose response handler is a Pm32Device built with the DINAMO output type.
 * Its fallback controller is a RelayDevice created around that same handler.
 */
package app.accessory.feedback;

import app.accessory.mode.OutputType;
import app.control.DeviceType;
import app.control.DemoController;

public final class DinamoDevice extends SerialDeviceBase
{
	private final Pm32Device device;

	/**
	 * Constructor.
	 */
	public DinamoDevice()
	{
		super();
		device = new Pm32Device(this, OutputType.DINAMO);
	}

	@Override
	public Pm32Device getResponseHandler()
	{
		return device;
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.DINAMO;
	}

	@Override
	protected DemoController createFallback()
	{
		return new RelayDevice(getResponseHandler());
	}
}
