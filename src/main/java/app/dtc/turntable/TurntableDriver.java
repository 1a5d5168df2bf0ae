/*
 * Sets up the turntable connection: each createInterface call builds a new TurntableDevice. It
 * reports the DTC accessory type for every item type and accepts every control type.
 */
package app.dtc.turntable;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

public final class TurntableDriver extends DecoderController {
	
	private static final ImmutableSet<AccessoryDeviceType> dtcSpec = ImmutableSet.of(AccessoryDeviceType.DTC);
	
	public TurntableDriver(BaseConnection handler) {
		super(handler);
	}

	@Override
	public ProtocolSession createInterface(StreamPair pair) {
		return new TurntableDevice(pair, this);
	}
	
	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType type) {
		return dtcSpec;
	}
	
	/**
	 * The polarity offset is stored under POLARITY_OFFSET with -1 as default. getListener reads it
	 * back, and TurntableDevice skips automatic polarity when it is negative.
	 */
	public void setPolarityOffset(int value) {
		setIntValue(ConfigKey.POLARITY_OFFSET, value, -1);
	}

	@Override
	public boolean hasControlType(ControlType ctrlId) {
		return true;
	}
	
	public int getListener() {
		return getIntValue(ConfigKey.POLARITY_OFFSET, -1);
	}
}
