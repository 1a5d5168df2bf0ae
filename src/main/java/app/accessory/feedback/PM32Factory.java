/*
 * Creates a PM32Controller for each stream pair and reports the PM32, OM32 and OC32 accessory
 * types as supported, whatever item type is asked about. It declares no control types, and the
 * superclass is given a value of 20.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

/**
 * PM32Factory creates a PM32Controller.<br>
 */
public final class PM32Factory extends IntervalConfig {

	/**
	 * One shared immutable set, returned for every item type.
	 */
	private static final ImmutableSet<AccessoryDeviceType> supportedTypes = ImmutableSet.copyOfArray(
			AccessoryDeviceType.PM32, AccessoryDeviceType.OM32, AccessoryDeviceType.OC32);

	public PM32Factory(BaseConnection channel) {
		super(channel, 20);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		return new PM32Controller(streams, this);
	}

	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType forType) {
		return supportedTypes;
	}

	@Override
	public boolean hasControlType(ControlType type) {
		return false;
	}
}
