/*
 * Device settings for a family of 32-output decoder types bound to one output protocol. Every
 * item-type query gets the same fixed set of three device types.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.accessory.mode.OutputType;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

public final class Decoder32Family extends DeviceSettings {

	private static final ImmutableSet<AccessoryDeviceType> SUPPORTED_TYPES = ImmutableSet.copyOfArray(
			AccessoryDeviceType.OM32, AccessoryDeviceType.OM32_PULSE, AccessoryDeviceType.OC32
	);


	public Decoder32Family(BaseConnection device, OutputType protocol) {
		super(device, protocol);
	}


	/**
	 * The key is ignored, so every item type gets the same answer.
	 */
	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType key) {
		return SUPPORTED_TYPES;
	}

}
