/*
 * Device settings that always return the same fixed set of accessory device types from
 * findResponses: PM32, OM32, OM32 pulse, OC32 and RMH. The item type asked about is ignored.
 */
package app.accessory.feedback;

import app.accessory.mode.OutputType;
import app.control.BaseConnection;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

/**
 * Settings with the supported accessory device types.
 */
public final class Pm32Device extends DeviceSettings
{
	private final static ImmutableSet<AccessoryDeviceType> SUPPORTED_TYPES = ImmutableSet.copyOfArray(
		AccessoryDeviceType.PM32,
		AccessoryDeviceType.OM32,
		AccessoryDeviceType.OM32_PULSE,
		AccessoryDeviceType.OC32,
		AccessoryDeviceType.RMH);

	public Pm32Device(BaseConnection link, OutputType config)
	{
		super(link, config);
	}

	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType type)
	{
		return SUPPORTED_TYPES;
	}
}
