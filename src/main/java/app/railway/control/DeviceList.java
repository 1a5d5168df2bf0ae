package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/**
 * Encapsulation for device list.
 */
public final class DeviceList implements Iterable<DeviceEntry> {

    private static final ImmutableList2<DeviceEntry> EMPTY_ITEMS = ImmutableList2.empty();

    /** Empty list. */
    public static final DeviceList EMPTY = new DeviceList(EMPTY_ITEMS);

    private final ImmutableList2<DeviceEntry> items;

    private DeviceList(ImmutableList2<DeviceEntry> items) {
        this.items = items;
    }

    /**
     * Create list by enumeration.
     *
     * @param items the items to include
     * @return the list
     */
    public static final DeviceList of(DeviceEntry... items) {
        // Null and empty input both return the shared EMPTY instance.
        if ((items == null) || (items.length == 0)) {
            return EMPTY;
        }
        return new DeviceList(ImmutableList2.of(items));
    }

    /**
     * Make a copy of collection content.
     *
     * @param items the items to include
     * @return the list
     */
    public static final DeviceList copyOf(Collection<DeviceEntry> items) {
        // Null and empty collections both return the shared EMPTY instance.
        if ((items == null) || items.isEmpty()) {
            return EMPTY;
        }
        return new DeviceList(ImmutableList2.copyOf(items));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (DeviceList.class != obj.getClass())) {
            return false;
        }
        final DeviceList other = (DeviceList) obj;
        // Lists are compared by their content, not by identity.
        return items.contentEquals(other.items);
    }

    /**
     * Find the device by address.
     *
     * @param addr the address
     * @return null if not found, otherwise the entry
     */
    public DeviceEntry get(int addr) {
        // Linear scan; when several entries share an address the first one wins.
        for (DeviceEntry devd : items) {
            if (devd.getAddress() == addr) {
                return devd;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Browse through entries.
     *
     * @return iterator
     */
    @Override
    public Iterator<DeviceEntry> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return "Devices: " + items;
    }

}
