/*
 * Binds one function index of a board so callers can read its current setting and switch it on,
 * off or over. Equality and hash use the board's identity plus the index, so two instances for the
 * same board object and index match.
 */
package app.railway.control;

/** Identifier for a single track board actuator binding. */
public final class Actuator {

    private final Locomotive board;
    private final int      index;

    public Actuator(Locomotive board, int functionIndex) {
        this.board = board;
        this.index = functionIndex;
    }

    /** Get current setting of the configured function. */
    public int currentValue() {
        Car car = board.getFunctions().get(index);
        // A missing entry at the index reads as 0 rather than failing.
        return car != null ? car.getIndex() : 0;
    }

    /** Execute function of this actuator. */
    public void apply(final FunctionState action) {
        switch (action) {
            case ON:
                board.setFlag(index, true);
                break;
            case OFF:
                board.setFlag(index, false);
                break;
            case TOGGLE:
                // Toggle reads the current bit for the index from the board's speed profile and
                // writes its opposite as the new flag.
                board.setFlag(index, !board.getSpeedProfile().getBit(index));
                break;
            // Any other action leaves the board unchanged.
            default:
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || Actuator.class != o.getClass())
            return false;
        Actuator other = (Actuator) o;
        return this.board == other.board && this.index == other.index;
    }

    @Override
    public int hashCode() {
        return (board.hashCode() + 31) * 31 + index;
    }

    @Override
    public String toString() {
        return board.getName() + " index=" + index;
    }

}
