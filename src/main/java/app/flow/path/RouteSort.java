/*
 * Orders route candidates by two float keys, the first deciding and the second breaking ties, with
 * the lower key value coming first. Each constant pairs a Key with a tie-break Key. compare
 * applies the pair to PathNode values, and elements() applies the same pair to DirectedElement
 * values through the second overload of Key.of.
 */
package app.flow.path;

import app.railway.control.DirectedElement;
import app.util.Comparisons;

import java.util.Comparator;

/**
 * Orders candidate blocks of a station for the route selection (RouteOrder). PASS first puts the
 * candidates a train passes without waiting, SHUTTLE first those where it waits and reverses;
 * then ORDER keeps the defined order (sorts are stable), LENGTH the shortest first, DIRECTION
 * the ones kept in travel direction (NEXT) first, DEPTH the shortest path first.
 * {@link #elements()} gives the same order for plain directed blocks.
 */
public enum RouteSort implements Comparator<PathNode> {
    PASS(Key.PASS, Key.ORDER),
    SHUTTLE(Key.SHUTTLE, Key.ORDER),
    ORDER(Key.ORDER, Key.ORDER),
    PASS_ORDER(Key.PASS, Key.ORDER),
    SHUTTLE_ORDER(Key.SHUTTLE, Key.ORDER),
    LENGTH(Key.ORDER, Key.LENGTH),
    PASS_LENGTH(Key.PASS, Key.LENGTH),
    SHUTTLE_LENGTH(Key.SHUTTLE, Key.LENGTH),
    DIRECTION(Key.ORDER, Key.DIRECTION),
    PASS_DIRECTION(Key.PASS, Key.DIRECTION),
    DEPTH(Key.ORDER, Key.DEPTH),
    PASS_DEPTH(Key.PASS, Key.DEPTH),
    SHUTTLE_DEPTH(Key.SHUTTLE, Key.DEPTH);

    /**
     * Each key maps a node or element to a number. ORDER maps everything to 0, so it never
     * separates two candidates and a stable sort keeps their given order.
     */
    private enum Key {
        ORDER, PASS, SHUTTLE, LENGTH, DIRECTION, DEPTH;

        float of(PathNode node) {
            switch (this) {
                case PASS:
                    // A node without waiting scores 0 and one with waiting scores 1, so candidates
                    // passed without a stop sort ahead.
                    return node.hasWaiting() ? 1 : 0;
                case SHUTTLE:
                    // The opposite preference: a reversing policy scores 0 and comes first.
                    return node.getPolicy().isReverse() ? 0 : 1;
                case LENGTH:
                    return node.totalLength();
                case DEPTH:
                    return node.depth();
                case DIRECTION:
                    // DIRECTION on a node looks only at its block, so a node whose block faces
                    // NEXT scores 0 and comes first.
                    return of(node.getBlock());
                default:
                    return 0;
            }
        }

        /**
         * For plain elements, PASS falls back to the travel direction as DIRECTION does, and
         * SHUTTLE prefers the other direction. DEPTH has no case here and returns 0, which leaves
         * the order as given.
         */
        float of(DirectedElement element) {
            switch (this) {
                case PASS:
                case DIRECTION:
                    return element.getDirection().isNext() ? 0 : 1;
                case SHUTTLE:
                    return element.getDirection().isNext() ? 1 : 0;
                case LENGTH:
                    return element.getElement().getLength();
                default:
                    return 0;
            }
        }
    }

    private final Key first;
    private final Key then;

    RouteSort(Key first, Key then) {
        this.first = first;
        this.then = then;
    }

    @Override
    public int compare(PathNode a, PathNode b) {
        // Example with LENGTH: the first key, ORDER, gives 0 for both nodes, so totalLength
        // decides, and a node of 80 comes before one of 120.
        int result = Comparisons.compareFloat(first.of(a), first.of(b));
        return result != 0 ? result : Comparisons.compareFloat(then.of(a), then.of(b));
    }

    public Comparator<DirectedElement> elements() {
        return (a, b) -> {
            int result = Comparisons.compareFloat(first.of(a), first.of(b));
            return result != 0 ? result : Comparisons.compareFloat(then.of(a), then.of(b));
        };
    }
}
