/*
 * Picks the cheapest path over successive sub-lists of the routes. choose walks the lists that
 * RoutePathUtil.routesFrom yields and runs a PathFinder on each, with flags derived from the list
 * size, the route type and shunt permission. A result whose root accepts the search block and
 * direction becomes a primary score. A result that does not is kept as a fallback, and only when
 * direction changes were allowed. The lowest-cost primary wins, else the lowest-cost fallback,
 * else NONE.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.RouteFlag;
import app.railway.control.DirectionChange;
import app.railway.control.RouteType2;
import app.railway.control.Segment;
import app.util.ImmutableList2;

import java.util.List;

public final class RouteChooser {

    private final ImmutableList2<Route> routes;
    private final Segment              router;
    private final RouteType2           options;
    private final DirectionChange       settings;
    private final boolean              useTypes;

    public RouteChooser(ImmutableList2<Route> items1, Segment profile, RouteType2 type, DirectionChange definition,
                        boolean useTest) {
        this.routes = items1;
        this.router = profile;
        this.options = type;
        this.settings = definition;
        this.useTypes = useTest;
    }

    /**
     * The strict comparison keeps the earliest entry among equal costs; an empty list yields NONE.
     */
    private RouteScore pickBest(List<RouteScore> nested) {
        if (nested.isEmpty()) {
            return RouteScore.NONE;
        }
        RouteScore route = RouteScore.NONE;
        int min = Integer.MAX_VALUE;
        for (RouteScore nest : nested) {
            final int cost = nest.getCost();
            if (cost < min) {
                min = cost;
                route = nest;
            }
        }
        return route;
    }

    public RouteScore choose(DirectedElement search) {
        if (routes.isEmpty()) {
            return RouteScore.NONE;
        }
        ImmutableList2<RouteScore> primaries = ImmutableList2.empty();
        ImmutableList2<RouteScore> fallback = ImmutableList2.empty();
        ImmutableList2<Route> nested = RoutePathUtil.routesFrom(routes, routes.first());
        boolean supportsAdd = settings.supports(router);
        Block block = search.getElement();
        GroupSide direction = search.getDirection();

        // Each pass advances from the last route of the current list, and the loop ends when
        // routesFrom returns nothing.
        while (!nested.isEmpty()) {
            final int size = nested.size();
            final Route collection = nested.last();
            // Lists of at most two routes whose last route already contains the search block are
            // skipped without a search.
            if (size <= 2 && collection.getLinks().contains(block)) {
                nested = RoutePathUtil.routesFrom(routes, collection);
                continue;
            }
            // Fewer than five routes turns on the ALTERNATIVES search option.
            boolean svg = size < 5;
            boolean isShunt;
            if (options.isMixed() && collection.allows(RouteFlag.SHUNT)) {
                isShunt = true;
            }
            else {
                isShunt = false;
            }

            boolean useShunt = options.isShunt() || isShunt;

            // Direction changes are allowed when the settings support the router or the last route
            // permits shunting in mixed mode.
            boolean addDir = supportsAdd || isShunt;
            final PathNode many = PathFinder.create(nested, router, addDir, svg, useTypes, useShunt).findPath(block, direction);
            if (many != null) {
                final PathNode rootNode = many.withItemMode(block, direction);
                if (rootNode != null && !rootNode.getChildren().isEmpty()) {
                    primaries = primaries.plus(new RouteScore(nested, rootNode));
                }
                else if (addDir){
                    fallback = fallback.plus(new RouteScore(nested, many));
                }
            }
            nested = RoutePathUtil.routesFrom(routes, collection);
        }

        final RouteScore icon = pickBest(primaries);

        return icon.isEmpty3() ? pickBest(fallback) : icon;
    }

    public static class RouteScore {

        public static final RouteScore NONE = new RouteScore();

        private final ImmutableList2<Route> routes;
        private final   PathNode          link;

        private RouteScore() {
            routes = ImmutableList2.empty();
            link = null;
        }

        public RouteScore(ImmutableList2<Route> routes, PathNode link) {
            this.routes = routes;
            this.link = link;
        }

        /**
         * Integer tree depth per route, never below 1. Example: depth 7 over 3 routes gives 2;
         * depth 2 over 3 routes gives 0, raised to 1. link must be non-null.
         */
        public int getCost() {
            return Math.max(link.depth() / routes.size(), 1);
        }

        public ImmutableList2<Route> getRoutes() {
            return routes;
        }

        public PathNode getLink() {
            return link;
        }

        /**
         * True for NONE and for any score without routes or link.
         */
        public boolean isEmpty3() {
            return routes.isEmpty() || link == null;
        }

        @Override
        public String toString() {
            return "Info items=" + routes + ", link=" + link;
        }

    }
}
