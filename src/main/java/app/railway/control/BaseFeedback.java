/*
 * Base for feedback items that tie a route controller to an edge group with a permission kind,
 * always on both group sides. Equality and hashing combine the group reference from the superclass
 * with the kind.
 */
package app.railway.control;

public abstract class BaseFeedback<R extends RouteController, G extends Edge> extends GroupRefItem<R, G> {
    private final Permission kind;

    public BaseFeedback(R r, G g, Permission kind, int index) {
        super(r, g, GroupSide.BOTH, index);
        this.kind = kind;
    }

    public abstract TrackObjectType getCategory();

    public Permission getKind() {
        return kind;
    }

    /**
     * Subclasses call this from equals after their exact-class check; hashCode below uses the same
     * two parts.
     */
    protected final boolean equals(BaseFeedback<?, ?> other) {
        return sameGroupRefAs(other) && kind.equals(other.kind);
    }

    public final int hashCode() {
        int result = 31 * super.hashCode();
        result += kind.hashCode();
        return result;
    }
}
