package app.railway.control;

/** Association of a rolling stock with an occupation state. */
public final class BlockState {

    /** Shared entry for no rolling stock with the state set. */
    public static final BlockState NO_BLOCK_ON = new BlockState(null, true);

    private final RollingStock block;
    private final boolean      state;

    private BlockState (RollingStock block, boolean state) {
        this.block = block;
        this.state = state;
    }

    /**
     * Creates a rolling stock occupation.
     * @param block  the affected rolling stock entity, or {@code null} for "no matching rolling stock"
     * @param state  the occupation state
     * @return created entry
     */
    public static BlockState of (RollingStock block, boolean state) {
        // A null rolling stock with the state set always yields the shared NO_BLOCK_ON. A null
        // stock with the state cleared, or any real stock, gets a fresh instance, so only
        // NO_BLOCK_ON can be compared by identity.
        return block == null && state ? NO_BLOCK_ON : new BlockState(block, state);
    }

    /** @return the affected rolling stock */
    public RollingStock getBlock() {
        return block;
    }

    /**
     * Creates an association with a different rolling stock.
     * @param block  new rolling stock to associate with
     * @return the current entry if the {@code block} is the same as the current one,
     * a new entry with the specified {@code block} and the same occupation state otherwise
     */
    public BlockState withBlock (RollingStock block) {
        // Compares by identity, not equals. withBlock(null) on an entry with the state set returns
        // NO_BLOCK_ON.
        return this.block == block ? this : of (block, this.state);
    }

    /** @return the occupation state */
    public boolean getState() {
        return state;
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder();
        NamedItem      block = this.block;
        // "???" marks an entry without rolling stock, such as NO_BLOCK_ON.
        builder.append (block != null ? block.getName() : "???");
        builder.append (" -> ").append (state ? '1' : '0');
        return builder.toString();
    }
}
