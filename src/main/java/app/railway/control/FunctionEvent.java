/*
 * Immutable value holding a Car kind, a function state and a function index, created through the
 * static factory. Equality and hashing both use all three fields, so events with equal parts are
 * interchangeable as map keys.
 */
package app.railway.control;

/**
 * Represents a specific state for a function of type {@link Car} at an index.
 */
public final class FunctionEvent implements LayoutMarker {
    private final Car kind;
    private final FunctionState state;
    private final int index;

    private FunctionEvent(final Car value, final FunctionState state, final int index) {
        this.kind = value;
        this.state = state;
        this.index = index;
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static FunctionEvent of(final Car kind, final FunctionState state, final int index) {
        return new FunctionEvent(kind, state, index);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Kind and state are compared with equals and index numerically. The argument must be
     * non-null, since its fields are read directly.
     */
    public boolean isSameAs(final FunctionEvent other) {
        return kind.equals(other.kind)
                && state.equals(other.state)
                && index == other.index;
    }

    public Car getKind() {
        return kind;
    }

    public String getName() {
        return kind.getName();
    }

    public FunctionState getState() {
        return state;
    }

    @Override
    public boolean equals(final Object o) {
        // Needs the exact FunctionEvent class, so a null or any other type returns false before
        // isSameAs runs.
        return (this == o) || (o != null && FunctionEvent.class == o.getClass()) && isSameAs((FunctionEvent) o);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as isSameAs, so equal events always get equal hashes.
        return 31 * (31 * (kind.hashCode() + 31) + state.hashCode()) + index;
    }

    @Override
    public String toString() {
        return kind.getName() + " -> " + state.name() + " (" + index + ")";
    }

}
