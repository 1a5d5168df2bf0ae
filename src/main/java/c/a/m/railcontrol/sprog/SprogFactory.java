/*
 * Opens a SprogStation session on the given streams for each createInterface call. Every item type
 * gets the shared ASPECT_OPTIONS set from DecoderController, and no control type is reported as
 * supported.
 */
package c.a.m.railcontrol.sprog;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.util.ImmutableSet;

/**
 * Factory for {@link SprogStation} instances.
 *
 */
public final class SprogFactory extends AbstractDecoderConfig {
	
	public SprogFactory(BaseConnection link) {
		super(link);
	}
	
	@Override
	public ProtocolSession createInterface(StreamPair ports) {
		return new SprogStation(ports, this);
	}
	
	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType itemType) {
		return DecoderController.ASPECT_OPTIONS;
	}
	
	@Override
	public boolean hasControlType(ControlType group) {
		return false;
	}
	
}
