/*
 * Configures the OC32 link and builds an Oc32Handler over a stream pair; it reports the same four
 * accessory device types for every item type and claims no control type.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

public final class Oc32Config extends DecoderController {

	private static final ImmutableSet<AccessoryDeviceType> supportedTypes = ImmutableSet.copyOfArray(new AccessoryDeviceType[] {
			AccessoryDeviceType.OM32, AccessoryDeviceType.OM32_PULSE, AccessoryDeviceType.OC32, AccessoryDeviceType.DECODER63});

	public Oc32Config(BaseConnection holder) {
		super(holder);
	}
	
	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		return new Oc32Handler(streams, this);
	}	

	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType controlType) {
		return supportedTypes;	
	}	
	
	public void setQueueCount(int count) {
		setIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, count, 0);
	}
	
	@Override
	public boolean hasControlType(ControlType controlType) {
		return false;
	}
	
	public int getListener() {
		// Reads the same MAXIMUM_QUEUE_COUNT entry that setQueueCount writes; Oc32Handler passes
		// it to its superclass constructor.
		return getIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, 0);
	}

	public boolean getCurrentState() {
		// Oc32Handler uses this RETRANSMIT value as the retransmit flag of its OM32Protocol.
		return getBoolValue(ConfigKey.RETRANSMIT, true);
	}
}
