package app.railway.control;

/**
 * Represents a block state with no occupancy kind.
 */
public final class EmptyState extends Occupancy {
    public static EmptyState INSTANCE = new EmptyState();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private EmptyState() {
    }

    @Override
    public Kind getKind() {
        return Kind.NONE;
    }

    @Override
    public String toString() {
        return "Empty";
    }

}
