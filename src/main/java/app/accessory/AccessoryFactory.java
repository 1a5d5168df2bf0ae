/*
 * Plugs the accessory controller into the decoder framework. Each new stream pair gets its own
 * AccessoryController bound to this factory, and the factory also receives that controller's I/O
 * errors through SyncListener. It answers every item type with the single SC_ACCESSORY message
 * type, claims no control types and reports itself as DeviceType.SC.
 */
package app.accessory;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.util.ImmutableSet;

public final class AccessoryFactory extends DecoderController implements Device
{
	private static final ImmutableSet<AccessoryDeviceType> MESSAGE_TYPES = ImmutableSet.of(AccessoryDeviceType.SC_ACCESSORY);

	public AccessoryFactory(BaseConnection device)
	{
		super(device);
	}

	// =========================================================================

	@Override
	public ProtocolSession createInterface(StreamPair streams)
	{
		// A new controller per stream pair, so table state is never shared between sessions.
		return new AccessoryController(streams, this);
	}

	// =========================================================================

	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(ItemType itemType)
	{
		// The same one-element set is returned whatever item type is asked about.
		return MESSAGE_TYPES;
	}

	// =========================================================================

	@Override
	public boolean hasControlType(ControlType controlType)
	{
		return false;
	}

	// =========================================================================

	@Override
	public DeviceType getDeviceType()
	{
		return DeviceType.SC;
	}
}
