/*
 * Channel-based configuration for a decoder driver. It opens a FeedbackModuleController on a
 * stream pair and reports a fixed set of five supported accessory device types for any item type.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

public final class Decoder63Driver extends ChannelConfig {

	private static final ImmutableSet<AccessoryDeviceType> SUPPORTED_TYPES = ImmutableSet.copyOfArray(
			AccessoryDeviceType.OC32X, AccessoryDeviceType.OC32,
			AccessoryDeviceType.OM32, AccessoryDeviceType.OM32_PULSE,
			AccessoryDeviceType.DECODER63
	);



	public Decoder63Driver(BaseConnection device) {
		super(device);
	}



	/**
	 * The controller reads its channel, queue count and interval from this object when it is
	 * built.
	 */
	@Override
	public ProtocolSession createInterface(StreamPair device) {
		return new FeedbackModuleController(device, this);
	}



	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType key) {
		return SUPPORTED_TYPES;
	}

	/**
	 * No control type is reported for any argument.
	 */
	@Override
	public boolean hasControlType(ControlType type) {
		return false;
	}

}
