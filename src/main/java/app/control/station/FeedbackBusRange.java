package app.control.station;

/**
 * Immutable type to specify the range of a feedback bus which is used to turn
 * the original address into an absolute value.
 * 
 */
public final class FeedbackBusRange {

    private final String busName;

    private final int minAddress;

    private final int maxAddress;

    /**
     * Create a new bus from the supplied bus name and the channel range.
     * <p>
     * The range is denotes the total range. If, e.g. a bus has channels from 5 to
     * 16 then the min address is 5 and the max address is 16.
     * </p>
     * 
     * @param busName
     *            the bus name
     * @param minAdress
     *            the minimum address on the bus
     * @param maxAddress
     *            the maximum address on the bus
     */
    public FeedbackBusRange(final String busName, int minAdress, int maxAddress) {
        this.busName = busName;
        this.minAddress = minAdress;
        this.maxAddress = maxAddress;
    }

    /**
     * Get the current number of channels of the bus.
     * 
     * @return the number of channels
     */
    public int getCount() {
        // The range is inclusive: 5..16 gives 12, and min equal to max gives 1. The count is 0
        // only when max is one below min.
        return maxAddress - minAddress + 1;
    }

    public String getBus() {
        return busName;
    }

    /**
     * Get a string representation of the range.
     * <p>
     * If the range is empty, then the bus name will be returned. Else the bus
     * name and the range will be added to the string.
     * </p>
     * 
     * @return the string representation
     */
    @Override
    public String toString() {
        // An empty range prints only the bus name, with no bounds.
        if (getCount() == 0) {
            return busName;
        }
        StringBuilder b = new StringBuilder(busName);
        b.append(" (").append(minAddress).append(" - ").append(maxAddress).append(')');

        return b.toString();
    }
}
