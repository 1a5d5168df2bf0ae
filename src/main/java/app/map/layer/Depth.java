package app.map.layer;

/**
 * Depth within a layer where an item is shown.
 */
public enum Depth {

    /**
     * Comparisons use these levels, not declaration order. Negative levels are background, and
     * zero and above are foreground.
     */
    SELECTION(-10),

    PLATFORM(-8),

    IMAGE(-6),

    BUILDING(-5),

    BOOSTER(-4),

    TABLE(-3),

    CROSSING(-2),

    NORMAL(0),

    CLOCK(2),

    TEXT(3),

    INFO(5),

    SIGNAL(7),

    COMBI_SIGNAL(8),

    WIDE_INFO(10);

    // internal ordering level
    private final int level;

    /**
     * Create a depth with its ordering level.
     * @param level the level for ordering
     */
    Depth(final int level) {
        this.level = level;
    }

    /**
     * Queries if the level is zero or above 4.
     * @return whether items of this depth can be merged
     */
    public boolean isPainted() {
        // This is true for NORMAL, INFO, SIGNAL, COMBI_SIGNAL and WIDE_INFO. ItemList only merges
        // items of these depths.
        return level == 0 || level > 4;
    }

    /**
     * Queries if the level is not negative.
     * @return {@code true} if the level is zero or positive
     */
    public boolean isForeground() {
        // ListNode orders foreground items without an index at 100.
        return level >= 0;
    }

    /**
     * Compare the ordering level with another depth.
     * @param other the depth to compare to
     * @return {@code true} if this level is higher than the other
     */
    public boolean isAbove(final Depth other) {
        return level > other.level;
    }

    /**
     * Compare the ordering level with another depth.
     * @param other the depth to compare to
     * @return {@code true} if this level is higher than or equal to the other
     */
    public boolean isAtLeast(final Depth other) {
        return level >= other.level;
    }

    /**
     * Compare the ordering level with another depth.
     * @param other the depth to compare to
     * @return {@code true} if this level is lower than the other
     */
    public boolean isBelow(final Depth other) {
        return level < other.level;
    }

    /**
     * Compare the ordering level with another depth.
     * @param other the depth to compare to
     * @return {@code true} if this level is lower than or equal to the other
     */
    public boolean isAtMost(final Depth other) {
        return level <= other.level;
    }

    /**
     * Get the ordering level.
     * @return the level used for insertion order
     */
    public int getLevel() {
        return level;
    }

}
