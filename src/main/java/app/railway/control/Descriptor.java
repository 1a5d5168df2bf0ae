/*
 * Holds a device's category, identifier, major and minor numbers, plus a name and description.
 * Equality compares category, identifier (through sameValueAndIndex) and both numbers; hashing and
 * ordering use only category and identifier.
 */
package app.railway.control;

/** Identification of a device. */
public final class Descriptor implements Comparable<Descriptor> {

    /**
     * Built through the four-argument constructor, so its major and minor numbers are zero.
     */
    public static final Descriptor EMPTY = new Descriptor (DeviceCategory.UNKNOWN, ElementId.ZERO, "", "");

    private final DeviceCategory type;
    private final ElementId      id;

    private final int    major;

    private final int    minor;

    /** The device name. */
    private final String name;

    /** The device description. */
    private final String description;

    public Descriptor (DeviceCategory type, ElementId id, int major, int minor, String name, String description) {
        this.type = type;
        this.id   = id;
        this.major = major;
        this.minor = minor;
        this.name  = name;
        this.description = description;
    }

    /**
     * Passes zero for both major and minor, so this descriptor equals another only if that one's
     * numbers are also zero.
     */
    public Descriptor (DeviceCategory type, ElementId id, String name, String description) {
        this(type, id, 0, 0, name, description);
    }

    /** @return the device identifier */
    public ElementId getId() {
        return id;
    }

    public int getMajor() {
        return major;
    }

    public DeviceCategory getType() {
        return type;
    }

    public int getMinor() {
        return minor;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override public int hashCode() {
        // Uses only fields that equal descriptors share, so descriptors differing just in major or
        // minor land in the same hash.
        return id.hashCode() ^ type.hashCode();
    }

    @Override public String toString() {
        return name + " / " + description + " (" + major + "/" + minor + ")";
    }

    @Override public boolean equals (Object object) {
        if (this == object) {
            return true;
        }
        // Requires the exact class, so an object of any other class is never equal.
        if (object == null || object.getClass() != Descriptor.class) {
            return false;
        }

        final Descriptor other = (Descriptor) object;
        // Name and description are ignored, so descriptors differing only in text are equal.
        return type == other.type
                && id.sameValueAndIndex (other.id)
                && major == other.major
                && minor == other.minor;
    }

    @Override public int compareTo (Descriptor other) {
        // Orders by type, then by id within a type.
        final int result = type.compareTo (other.type);
        return result != 0 ? result : id.compareTo (other.id);
    }

}
