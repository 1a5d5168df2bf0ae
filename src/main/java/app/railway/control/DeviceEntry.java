/*
 * Immutable description of a device, made of its speed kind, numeric address and name, with value
 * equality over all three fields.
 */
package app.railway.control;

public final class DeviceEntry {

    private final SpeedType kind;
    private final String name;
    private final int address;

    public DeviceEntry(SpeedType kind, int address, String name) {
        this.kind = kind;
        this.name = name;
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the kind
     */
    public SpeedType getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (DeviceEntry.class != obj.getClass())) {
            return false;
        }
        final DeviceEntry other = (DeviceEntry) obj;

        // All three fields must match; name is dereferenced here, so entries compared this way
        // need a non-null name.
        return kind == other.kind && address == other.address
                && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Name is left out of the hash, so entries that differ only by name share a hash but still
        // compare unequal.
        result = prime * result + kind.hashCode();
        return prime * result + address;
    }

    @Override
    public String toString() {
        return "Device type=" + kind + ", address=" + address + ", name=" + name;
    }

}
