/*
 * Pairs a block with the side it is used from, the unit that route logic compares, reverses and
 * turns into side items. Sameness in isSameAs, matches, isCompatible and equals uses the block's
 * identity, not its equals, while compatibility also accepts a side that runs both ways. toRoute
 * builds the side items through RouteUtils anew on each call, so isEmptyRoute pays that cost every
 * time.
 */
package app.railway.control;

public final class DirectedElement {

    private final Block element;
    private final GroupSide direction;

    public DirectedElement(Block item, GroupSide side) {
        element = item;
        direction = side;
    }

    public static DirectedElement of(Block element, GroupSide side) {
        // A null block yields null rather than a pair.
        return element != null ? new DirectedElement(element, side) : null;
    }

    public boolean hasLength() {
        // A NaN limit means the block has no length.
        return !Float.isNaN(element.getLimit());
    }

    public boolean isSameAs(DirectedElement element) {
        return this.element == element.element && direction == element.direction;
    }

    public Block getElement() {
        return element;
    }

    public boolean matches(Block block, GroupSide side) {
        return element == block && direction == side;
    }

    public boolean isCompatibleWith(DirectedElement other) {
        return isCompatible(other.getElement(), other.getDirection());
    }

    /**
     * PREFERRED blocks give 2 on the next side and 1 otherwise, SINGLE blocks give 2 or 0, BOTH
     * blocks always give 2, and any other direction gives 0; e.g. a SINGLE block seen from the
     * previous side counts 0.
     */
    public int getConnectionCount() {
        int count = 0;
        BlockDirection dir = element.getDirection();
        switch (dir) {
            case PREFERRED:
                count = direction.isNext() ? 2 : 1;
                break;
            case SINGLE:
                count = direction.isNext() ? 2 : 0;
                break;
            case BOTH:
                count = 2;
                break;
            default:
                break;
        }
        return count;
    }

    public boolean isCompatible(Block block, GroupSide side) {
        // A both-ways side on either pair makes the directions compatible, e.g. a pair on the next
        // side accepts a query for the both side.
        return element == block && (side.isBoth() || direction.isBoth() || direction == side);
    }

    public GroupSide getDirection() {
        return direction;
    }

    public BlockSideInfo toRoute() {
        return RouteUtils.getSideItems(element, direction);
    }

    public boolean isEmptyRoute() {
        return !toRoute().hasValidNode();
    }

    public DirectedElement reverse() {
        return new DirectedElement(element, direction.opposite());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DirectedElement.class != obj.getClass()) {
            return false;
        }
        DirectedElement other = (DirectedElement) obj;
        if (element != other.element || direction != other.direction) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return element.hashCode() ^ direction.hashCode();
    }

    public String toString() {
        return element.getName() + " at " + direction.toString();
    }
}
