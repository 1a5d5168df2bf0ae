/*
 * Orders RouteFinder2 nodes by their getValue result as ranked by Comparisons.compareFloat.
 */
package app.flow.path;

import app.util.Comparisons;

import java.util.Comparator;

final class RouteComparator implements Comparator<RouteFinder2.Node> {
    @Override
    public int compare(RouteFinder2.Node o1, RouteFinder2.Node o2) {
        return Comparisons.compareFloat(o1.getValue(), o2.getValue());
    }
}
