/*
 * Looks up index numbers for protocol addresses and locomotives, tells whether a control type is
 * handled, finds the accessory device types for an item type, and can be cleared.
 */
package app.control;

import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Locomotive;
import train.net.protocol.ProtocolAddress;
import app.util.ImmutableSet;

public interface NodeRegistry {
	public abstract int getIndexFor(ProtocolAddress element);
	public abstract int getIndex(Locomotive element);
	public abstract boolean hasControlType(ControlType controlType);
	public abstract ImmutableSet<AccessoryDeviceType> findResponses(ItemType itemType);
	public abstract void clear();
}
