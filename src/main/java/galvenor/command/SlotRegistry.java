/*
 * Holds LocoAddress entries keyed by their address number, with every method synchronized on the
 * instance.
 */
package galvenor.command;

import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Map;

public final class SlotRegistry
{
    private final Map<Integer, LocoAddress> entries = MapFactory.newHashMap();

    private Integer boxKey(int key)
    {
        return key;
    }

    public synchronized LocoAddress get(int slot)
    {
        return this.entries.get(boxKey(slot));
    }

    public synchronized LocoAddress put(LocoAddress address)
    {
        // A put replaces any entry with the same address number; get and remove expect that
        // number.
        this.entries.put(boxKey(address.getAddress()), address);
        return address;
    }

    public synchronized ImmutableList2<LocoAddress> values()
    {
        return ImmutableList2.copyOf(this.entries.values());
    }

    public synchronized LocoAddress remove(int slot)
    {
        return this.entries.remove(boxKey(slot));
    }
}
