/*
 * Holds the accessory list read from the device together with a version value, both replaced at
 * once by setAccessories. Every method locks the table, so readers see either the old list and
 * version or the new pair, never a mix.
 */
package app.accessory;

import app.util.ImmutableList2;

import java.util.Collection;

public final class AccessoryTable
{
    private int version;
    private ImmutableList2<Accessory> accessories = ImmutableList2.empty();

    // =========================================================================

    public AccessoryTable()
    {
    }

    // =========================================================================

    public synchronized Accessory getAccessory(int adr)
    {
        // Out-of-range indexes, negative ones included, give null.
        return adr >= 0 && adr < accessories.size() ? accessories.get(adr) : null;
    }

    // -------------------------------------------------------------------------

    public synchronized void setAccessories(int version, Collection<Accessory> values)
    {
        this.version = version;
        accessories = ImmutableList2.copyOf(values);
    }

    // -------------------------------------------------------------------------

    public synchronized int getOutputCount(int adr)
    {
        // Returns the accessory's size when positive; otherwise, and for any index out of range,
        // the stored version. The call to getAccessory re-enters the same lock.
        if(adr >= 0 && adr < accessories.size())
        {
            final Accessory a = getAccessory(adr);

            if(a.getSize() > 0)
                return a.getSize();
        }

        return version;
    }
}
