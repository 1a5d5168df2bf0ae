package app.accessory;

import app.util.Comparisons;

/**
 * Operators sort by bus, then LoDi index, then type. Equality also compares address and
 * description, so two operators can compare as 0 without being equal.
 */
public final class Operator implements Comparable<Operator> {

    /** LoDi index for this operator. */
    private final int index;

    /** Bus index for this operator. */
    private final int bus;

    /** Type of this operator. */
    private final OperatorType type;

    /** Address of this operator. */
    private final int address;

    /** Description of the operator. */
    private final String description;

    /**
     * Creates a new operator.
     * 
     * @param bus bus index of this operator
     * @param index LoDi index for this operator
     * @param type type of this operator
     * @param address address of this operator
     * @param description description of the operator
     */
    public Operator(int bus, int index, OperatorType type, int address, String description) {
        this.bus = bus;
        this.index = index;
        this.type = type;
        this.address = address;
        this.description = description;
    }

    /**
     * Returns the LoDi index of this operator.
     * 
     * @return the LoDi index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Return the name of this operators type.
     * 
     * @return the name of this operators type
     */
    public String getTypeName() {
        return type.getLabel();
    }

    /**
     * Returns the number of bits for this operators type.
     * 
     * @return the number of bits of this operators type
     */
    public int getTypeBits() {
        return type.getBits();
    }

    /**
     * Returns the description of this operator.
     * 
     * @return the description of this operator
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the address of this operator.
     * 
     * @return the address of this operator
     */
    public int getAddress() {
        return address;
    }

    /**
     * Checks if this operator has a description.
     * 
     * @return true, if this operator has a description
     */
    public boolean hasDescription() {
        // Assumes the description is not null. The constructor does not check this, and matches
        // relies on it too.
        return !description.isEmpty();
    }

    @Override
    public int compareTo(Operator other) {
        // Type order is the declaration order of OperatorType constants.
        int cmp = Comparisons.compareInt(bus, other.bus);
        if (cmp == 0) {
            cmp = Comparisons.compareInt(index, other.index);
            if (cmp == 0) {
                cmp = type.compareTo(other.type);
            }
        }
        return cmp;
    }

    /**
     * Checks if the specified operator matches this operator.
     * 
     * @param other the operator to check
     * @return true, if the given operator matches this operator
     */
    public boolean matches(Operator other) {
        return bus == other.bus && index == other.index && type == other.type && address == other.address
                && description.equals(other.description);
    }

    /**
     * Checks if the specified address is covered by this operator.
     * 
     * @param addr the address to test
     * @return true, if the specified address is covered by this operator
     */
    public boolean covers(int addr) {
        // Covers the half-open range from address up to address plus the type's bits. For example,
        // address 16 with a 16-bit type covers 16 to 31.
        int d = addr - address;
        return d >= 0 && d < getTypeBits();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Only exact Operator instances can be equal. Equality then requires every field to match.
        if (obj == null || Operator.class != obj.getClass()) {
            return false;
        }

        return matches((Operator) obj);
    }

    /**
     * Returns the operator type.
     * 
     * @return the operator type
     */
    public OperatorType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses only bus and index, which equal operators always share, so it stays consistent with
        // equals.
        return bus ^ index;
    }

    @Override
    public String toString() {
        return "Operator bus=" + bus + ", index=" + index + ", type=" + type + ", description=" + description;
    }

    /**
     * Returns the bus for this operator.
     * 
     * @return the bus for this operator
     */
    public int getBus() {
        return bus;
    }
}
