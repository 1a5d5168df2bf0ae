/*
 * Builds a tree of PathNode alternatives that carries a train from a start block through an
 * ordered list of Route stages, each stage holding a sequence of candidate target elements.
 * findPath chooses start points from the first route's sequence, and findRoute roots a tree there.
 * collectRoutes and extendRoutes then recurse one stage per sequenceIndex, using findLinks to
 * connect each element to the next stage's candidates. Links come from a PathCache around
 * RouteFinder2 when one is held; otherwise only a direct neighbour link is produced. mergeRoutes
 * folds siblings that share start and policy, and lockState/updateState adjust each node's
 * WaitPolicy.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.RouteFlag;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.flow.path.RouteFinder2.SearchOption;
import accessory.DirectionResolver;
import accessory.LocUtil;
import accessory.SpeedMathKt;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PathFinder {

    private static final Logger log = Logger.getLogger(PathFinder.class.getName());

    /**
     * Shared result for a sequenceIndex that has run past the last route.
     */
    private static final ImmutableList2<PathNode> empty = ImmutableList2.empty();

    private final ImmutableList2<Route> routes;
    private final Segment               router;
    /**
     * Length budget for isPassable: the search's base cost when a RouteFinder2 is given, otherwise
     * the train length of the router segment.
     */
    private final float                 limit;
    /**
     * Null when no RouteFinder2 is held; findLinks and findPath take their direct-neighbour and
     * both-direction branches on this.
     */
    private final PathCache             routeSearch;

    private PathFinder(ImmutableList2<Route> routes, Segment router, RouteFinder2 routeSearch) {
        this.routes = routes;
        this.router = router;
        if (routeSearch != null) {
            limit = routeSearch.getBaseCost();
            this.routeSearch = new PathCache(routeSearch);
        }
        else {
            limit = LocUtil.getTrainLength(router);
            this.routeSearch = null;
        }
    }

    /**
     * OCCUPIED is always set, and each flag adds one option. Example: addChanged=true,
     * isLim=false, useType=true, autoShuntMode=false gives {OCCUPIED, CHANGE_DIR, TYPES}.
     */
    public static PathFinder create(ImmutableList2<Route> routes, Segment router, boolean addChanged, boolean isLim, boolean useType, boolean autoShuntMode) {
        EnumSet<SearchOption> options = EnumSet.of(SearchOption.OCCUPIED);
        if (addChanged) {
            options.add(SearchOption.CHANGE_DIR);
        }
        if (isLim) {
            options.add(SearchOption.ALTERNATIVES);
        }
        if (useType) {
            options.add(SearchOption.TYPES);
        }
        if (autoShuntMode) {
            options.add(SearchOption.SHUNT);
        }
        return createFromSearch(routes, RouteFinder2.create(router, options));
    }

    /**
     * The router is taken from the search's profile, so the finder and the RouteFinder2 work on
     * the same segment.
     */
    public static PathFinder createFromSearch(ImmutableList2<Route> routes, RouteFinder2 search) {
        return new PathFinder(routes, search.getProfile(), search);
    }

    /**
     * Turntable-like elements always get DEFAULT. Other elements get STOP_EARLY_POLICY when
     * DirectionResolver finds nothing at the target block from the element's route node.
     */
    private WaitPolicy lockState(DirectedElement search, Block to) {
        if (search.getElement().getType().isTurntableLike()) {
            return WaitPolicy.DEFAULT;
        }
        if (DirectionResolver.findAt(search.toRoute().getNode(), to) == null) {
            return WaitPolicy.STOP_EARLY_POLICY;
        }
        return WaitPolicy.DEFAULT;
    }

    /**
     * A policy that already waits is returned unchanged, as is any policy when there is no next
     * stage. Otherwise the lock state toward the first child's block decides: its waiting, if any,
     * is copied into the policy.
     */
    private WaitPolicy updateState(DirectedElement search, WaitPolicy routeState, ImmutableList2<PathNode> collected) {
        if (!routeState.hasWaiting() && !collected.isEmpty()) {
            final WaitPolicy childState = lockState(search, collected.first().getItem());
            if (childState.hasWaiting()) {
                return routeState.withWaiting(childState.getWaiting());
            }
        }
        return routeState;
    }

    /**
     * Stage 0 is the start sequence itself, so children are collected from stage 1 on, under the
     * first route's policy.
     */
    private PathNode findRoute(Block from, GroupSide direction, WaitPolicy state) {
        final DirectedElement start = new DirectedElement(from, direction);
        return PathNode.ofChildren(start, state, collectRoutes(start, 1));
    }

    /**
     * Returns the subtrees for stage sequenceIndex. Candidates are the route's WAIT blocks when
     * its policy waits, else its PASS blocks. They are ordered by the route's RouteOrder, and each
     * is handed to extendRoutes, which recurses into the next stage.
     */
    private ImmutableList2<PathNode> collectRoutes(final DirectedElement search, final int sequenceIndex) {
        if (sequenceIndex >= this.routes.size()) {
            return empty;
        }
        Route route = this.routes.get(sequenceIndex);
        final RouteSequence sequence = route.getLinks();
        final WaitPolicy settings = route.getState();
        final int size = sequence.size();
        // An empty sequence ends the recursion exactly like running past the last route.
        if (size == 0) {
            return ImmutableList2.empty();
        }
        final RouteOrder order = settings.getOrder();
        DequeList<PathNode> results = DequeList.empty();
        final boolean waiting = settings.hasWaiting();
        ImmutableList2<DirectedElement> items = sequence.getBlocks(waiting ? RouteSequence.SequenceKind.WAIT : RouteSequence.SequenceKind.PASS);

        // A single candidate needs no ordering.
        if (size == 1) {
            final DirectedElement from = items.first();
            extendRoutes(results, search, from, settings, sequenceIndex);
        }
        else {
            // FIRST stops at the first candidate for which extendRoutes found any link, so at most
            // one target of this stage contributes. A waiting, non-reverse sequence is tried in
            // its stored order.
            if (order == RouteOrder.FIRST) {
                if (!waiting) {
                    items = items.sortedCopy(RouteSort.PASS_ORDER.elements());
                }
                else if (settings.isReverse()) {
                    items = items.sortedCopy(RouteSort.SHUTTLE_ORDER.elements());
                }
                for (DirectedElement from : items) {
                    if (extendRoutes(results, search, from, settings, sequenceIndex)) {
                        break;
                    }
                }
            }
            else {
                // Every other order tries all candidates after sorting or shuffling them.
                Comparator<DirectedElement> comparator;
                switch (order) {
                    case DIRECTION:
                        if (!waiting) {
                            comparator = RouteSort.PASS_DIRECTION.elements();
                        }
                        else if (settings.isReverse()) {
                            comparator = RouteSort.SHUTTLE.elements();
                        }
                        else {
                            comparator = RouteSort.DIRECTION.elements();
                        }
                        items = items.sorted(comparator);
                        break;
                    case RANDOM:
                        if (!waiting) {
                            comparator = RouteSort.PASS.elements();
                        }
                        else if (settings.isReverse()) {
                            comparator = RouteSort.SHUTTLE.elements();
                        }
                        else {
                            // Waiting, non-reverse RANDOM shuffles the items; the break skips the
                            // comparator sort below.
                            items = items.shuffled();
                            break;
                        }
                        items = items.sorted(comparator);
                        break;
                    case LENGTH:
                        if (!waiting) {
                            comparator = RouteSort.PASS_LENGTH.elements();
                        }
                        else if (settings.isReverse()) {
                            comparator = RouteSort.SHUTTLE_LENGTH.elements();
                        }
                        else {
                            comparator = RouteSort.LENGTH.elements();
                        }
                        items = items.sortedCopy(comparator);
                        break;
                    // ORDER and PATH sort only when not waiting or when reversed; an order matched
                    // by no case leaves items as they are.
                    case ORDER:
                    case PATH:
                        if (!waiting) {
                            items = items.sortedCopy(RouteSort.PASS_ORDER.elements());
                        }
                        else if (settings.isReverse()) {
                            items = items.sortedCopy(RouteSort.SHUTTLE_ORDER.elements());
                        }
                }
                for (DirectedElement from : items) {
                    extendRoutes(results, search, from, settings, sequenceIndex);
                }
                // Only PATH reorders the gathered results, by RouteSort.DEPTH, once all candidates
                // have been extended.
                if (results.size() > 1) {
                    switch (order) {
                        case PATH:
                            results.sort(RouteSort.DEPTH);
                            break;
                    }
                }
            }
        }

        // Siblings with the same start element and policy are merged before the stage returns.
        return ImmutableList2.copyOf(mergeRoutes(results));
    }

    /**
     * With a cache, alternatives selects the reverse search. Without one, a link exists only if
     * RouteUtils reports a side between the two blocks. The target must then face back on the
     * opposite side or accept both sides, in which case the node is pinned to that opposite side.
     */
    private ImmutableList2<RouteNode> findLinks(DirectedElement search, DirectedElement location, boolean alternatives) {
        if (routeSearch != null) {
            if (!alternatives) {
                return routeSearch.find(search, location);
            }
            return routeSearch.findReverse(search, location);
        }
        else {
            Block from = search.getElement();
            final GroupSide fromSide = search.getDirection();
            Block to = location.getElement();
            final GroupSide toSide = RouteUtils.getDirectionBetween(from, to, fromSide);
            if (toSide.isSet()) {
                final GroupSide itemSide = toSide.opposite();
                if (location.getDirection() == itemSide) {
                    return ImmutableList2.of(RouteNode.chain(search, location));
                }
                if (location.getDirection().isBoth()) {
                    return ImmutableList2.of(RouteNode.chain(search, new DirectedElement(to, itemSide)));
                }
            }
        }
        return ImmutableList2.empty();
    }

    /**
     * Groups nodes by RouteKey in insertion order, pooling children and skipping duplicates by
     * equality. A group without children keeps its first node; a group with children becomes one
     * new node whose pooled children are merged again. Example: A(p)->[x], A(p)->[y], B(p)->[]
     * becomes A(p)->[x,y], B(p).
     */
    private DequeList<PathNode> mergeRoutes(DequeList<PathNode> collected) {
        // Fewer than two nodes cannot share a key.
        if (collected.size() < 2) {
            return collected;
        }
        final Map<RouteKey, DequeList<PathNode>> map = MapFactory.newLinkedMap();
        for (PathNode coll : collected) {
            final RouteKey key = new RouteKey(coll);
            DequeList<PathNode> items = map.get(key);
            if (items == null) {
                items = DequeList.empty();
                map.put(key, items);
            }
            for (PathNode n : coll.getChildren()) {
                if (!items.contains(n)) {
                    items.add(n);
                }
            }
        }
        // One group per input node means nothing merged, so the input list is returned as is.
        if (map.size() == collected.size()) {
            return collected;
        }
        DequeList<PathNode> newColl = DequeList.empty();
        for (Map.Entry<RouteKey, DequeList<PathNode>> entry : map.entrySet()) {
            RouteKey key = entry.getKey();
            DequeList<PathNode> nested = entry.getValue();
            if (nested.isEmpty()) {
                newColl.add(key.getRoute());
            }
            else {
                DequeList<PathNode> subcollect = mergeRoutes(nested);
                newColl.add(new PathNode(key.getStart(), key.getState(), ImmutableList2.copyOf(subcollect)));
            }
        }
        return newColl;
    }

    /**
     * Rebuilds each RouteNode chain as nested PathNodes in reverse. Each link that has further
     * children wraps the current parent as its only child, with a lock state toward the parent's
     * block. Each link without children adds the accumulated parent to routes.
     */
    private void addRoutes(List<PathNode> routes, final ImmutableList2<RouteNode> children, PathNode parent) {
        ImmutableList2<PathNode> path = null;
        for (RouteNode linkItem : children) {
            final ImmutableList2<RouteNode> next = linkItem.getChildren();
            if (next.isEmpty()) {
                routes.add(parent);
            }
            else {
                final DirectedElement element = linkItem.getNode();
                final WaitPolicy childState = lockState(element, parent.getItem());
                // The one-element child list depends only on parent, so it is built once and
                // shared by all sibling links.
                if (path == null) {
                    path = ImmutableList2.of(parent);
                }
                addRoutes(routes, next, PathNode.ofChildren(element, childState, path));
            }
        }
    }

    private boolean isPassable(Block block) {
        return RouteUtils.checkFits(block, limit).fits();
    }

    /**
     * Returns whether any link to location produced a path; the FIRST order uses this to stop. A
     * target is rejected early if the locomotive on the router is incompatible with it, or, for a
     * length-ordered waiting stage, if it does not fit the limit. The STRICT stop flag makes
     * findLinks search in reverse.
     */
    private boolean extendRoutes(DequeList<PathNode> routes, DirectedElement search, DirectedElement location,
                                 WaitPolicy settings, int sequenceIndex) {
        Locomotive2 loc = LocUtil.getLoc(router);
        final Block to = location.getElement();
        if (loc != null && !SpeedMathKt.isCompatible(loc, to)) {
            return false;
        }
        if (settings.getOrder().isByLength() && settings.hasWaiting() && !isPassable(to)) {
            return false;
        }
        Collection<RouteNode> items = findLinks(search, location, settings.getStops().contains(RouteFlag.STRICT));
        // The interrupt flag is only read, not cleared, so once a thread is interrupted every
        // deeper stage also returns false.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        boolean found = false;
        for (RouteNode linkItem: items) {
            final ImmutableList2<RouteNode> next = linkItem.getChildren();
            // no more (reverse) route to search.
            if (next.isEmpty()) {
                continue;
            }
            final DirectedElement dir = linkItem.getNode();
            // prepare a full (or finished) path.
            final ImmutableList2<PathNode> collected = collectRoutes(dir, sequenceIndex + 1);
            final WaitPolicy childState = updateState(dir, settings, collected);
            addRoutes(routes, next, PathNode.ofChildren(dir, childState, collected));
            found = true;
        }
        return found;
    }

    /**
     * Needs at least two routes; the first route's sequence supplies start candidates and its
     * policy. If from is itself a candidate, its tree on the given side is returned as soon as it
     * has children. Otherwise each other candidate is searched and the result relabelled to from.
     * Among the results with children, the one with the most direct children wins, and null is
     * returned if there are none.
     */
    public PathNode findPath(final Block from, final GroupSide side) {
        if (routes.size() < 2) {
            return null;
        }
        final Route first = routes.first();
        final WaitPolicy policy = first.getState();
        final RouteSequence sequence1 = first.getLinks();

        log.fine("Start path finder");

        // first try to start at the given block itself.
        for (DirectedElement element : sequence1) {
            if (element.getElement() == from) {
                final PathNode route = findRoute(from, side, policy);
                if (route != null && !route.getChildren().isEmpty()) {
                    if (routeSearch != null && log.isLoggable(Level.FINER)) {
                        log.finer(routeSearch.toString());
                    }
                    return route;
                }
            }
        }

        DequeList<PathNode> alternates = DequeList.withCapacity(sequence1.size());

        // otherwise start at the other blocks and keep the result with the most children.
        for (DirectedElement route2 : sequence1) {
            final Block to = route2.getElement();
            if (to == from) {
                continue;
            }
            PathNode rootNode2;
            // With CHANGE_DIR, or without a cache, only the candidate's stored direction is tried.
            // Otherwise NEXT is tried, and its opposite only under SHUNT or when the block is
            // reversible.
            if (routeSearch == null || routeSearch.hasOption(SearchOption.CHANGE_DIR)) {
                rootNode2 = findRoute(to, route2.getDirection(), policy).withItem(from);
                if (rootNode2 != null && !rootNode2.getChildren().isEmpty()) {
                    alternates.add(rootNode2);
                }
                continue;
            }
            PathNode revNode2 = findRoute(to, GroupSide.NEXT, policy).withItemMode(from, side);
            if (revNode2 != null && !revNode2.getChildren().isEmpty()) {
                alternates.add(revNode2);
            }
            if (!routeSearch.hasOption(SearchOption.SHUNT) && !RouteUtils.isReversible(to)) {
                continue;
            }
            revNode2 = findRoute(to, GroupSide.NEXT.opposite(), policy).withItemMode(from, side);
            if (revNode2 != null && !revNode2.getChildren().isEmpty()) {
                alternates.add(revNode2);
            }
        }

        if (alternates.isEmpty()) {
            return null;
        }

        // Example: alternates with 2, 5 and 3 direct children yield the one with 5.
        PathNode route2 = alternates.pop();
        int usages2 = route2.getChildren().size();

        for (PathNode rootNode2: alternates) {
            final int size2 = rootNode2.getChildren().size();
            if (size2 > usages2) {
                route2 = rootNode2;
                usages2 = size2;
            }
        }

        return route2;
    }

    /**
     * Key for mergeRoutes: two nodes match when their start elements are the same by isSameAs and
     * their policies are equal. getRoute gives the node that created the key, which is the first
     * node seen with it.
     */
    static final class RouteKey {

        private final PathNode    node;

        public RouteKey(PathNode node) {
            this.node = node;
        }

        public DirectedElement getStart() {
            return node.getBlock();
        }

        public WaitPolicy getState() {
            return node.getPolicy();
        }

        public PathNode getRoute() {
            return node;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RouteKey that = (RouteKey) o;

            return getStart().isSameAs(that.getStart()) && getState().equals(that.getState());
        }

        @Override
        public int hashCode() {
            int result = node.getBlock().hashCode();
            result = result ^ node.getPolicy().hashCode();
            return result;
        }

    }
}
