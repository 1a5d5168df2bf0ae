/*
 * Binds a wagon to a function event and an integer value as an action of type WAGON_FUNCTION on
 * wagon objects.
 */
package app.railway.control;

/** Wagon function with an event condition and a value. */
public final class WagonFunction extends DetailedSegment<Wagon> {

    public WagonFunction(Wagon wagon, FunctionEvent condition, int value) {
        super(wagon, condition, value);
    }

    @Override
    public ActionType getType() {
        return ActionType.WAGON_FUNCTION;
    }

    @Override
    public TrackObjectType kind() {
        return TrackObjectType.WAGON;
    }

    @Override
    public boolean equals(Object other) {
        // Matches only an object of exactly this class, then leaves the remaining comparison to
        // sameAs.
        return this == other ||
                other != null && WagonFunction.class == other.getClass() && sameAs((WagonFunction) other);
    }
}
