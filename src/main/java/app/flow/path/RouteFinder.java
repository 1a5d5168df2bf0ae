/*
 * Searches the track graph for the routes a segment's train can take from a starting directed
 * block, and builds a tree of PathNode alternatives, each carrying a wait policy. find creates one
 * finder per search, holding the vehicle type, the train length limit, a stack of visited elements
 * and a per-train cost cache. findPath tries the start direction and, when the segment may run
 * both ways, the reversed one. searchFrom first follows blocks reserved by the block's own train;
 * otherwise expand walks the neighbouring group nodes depth first and lets expandNode decide,
 * block by block, whether to prune, stop, pass through, turn back or recurse. The visited stack is
 * pushed and popped around each expansion and feeds loop detection, ownership checks and room
 * calculations.
 */
package app.flow.path;

import accessory.DirectionResolver;
import accessory.LocUtil;
import app.railway.control.Block;
import app.railway.control.BlockDirection;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockState2;
import app.railway.control.ChangeChance;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.Segment;
import app.railway.control.Side;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.Train;
import app.railway.control.TrainType;
import app.railway.control.TrackFlag;
import app.railway.control.TrackRoute;
import app.railway.control.RouteFlag;
import app.railway.control.RouteUtils;
import app.railway.control.Vehicle2;
import app.railway.control.WaitingChance;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeHolder;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public final class RouteFinder {
    private static final Logger LOG = Logger.getLogger(RouteFinder.class.getName());

    /**
     * Shared default policy ordered by direction. expandNode compares against it by identity to
     * tell that no other policy was chosen.
     */
    private static WaitPolicy directionCost = WaitPolicy.ofOrder(RouteOrder.DIRECTION);
    /**
     * Same ordering plus the CRITICAL stop flag, used when a pass-through does not fit the length
     * limit.
     */
    private static WaitPolicy criticalCost = directionCost.withStop(RouteFlag.CRITICAL);

    private final Segment context;
    private final Vehicle2 type;
    /**
     * Train length of the context, compared with block lengths and occupied lengths to decide
     * whether the train fits.
     */
    private final float limit;
    private final Side settings;
    /**
     * Elements on the current recursion path. expand pushes before visiting children and pops
     * afterwards, so during expandNode it holds exactly the ancestors of the block being examined.
     */
    private final DequeList<DirectedElement> visited;
    /**
     * Filled by costFor and never cleared, so repeated visits to one train's blocks within a
     * search reuse the same sampled wait time and reverse decision.
     */
    private final Map<Train, WaitPolicy> costCache;

    private RouteFinder(Segment context) {
        this.context = context;
        this.type = context.getType();
        this.limit = LocUtil.getTrainLength(context);
        this.settings = context.getSide();
        this.visited = DequeList.empty();
        this.costCache = MapFactory.newHashMap(4);
    }

    private static WaitPolicy criticalCostFor(Train train) {
        // Critical stop that keeps the train's own signal as its ordering.
        return WaitPolicy.ofOrderStop(train.getSignal(), RouteFlag.CRITICAL);
    }

    /**
     * Returns null when the train type's waiting is disabled. Otherwise the first call for a train
     * samples a wait time, rolls for a reverse (only when the flags are inverted or the segment
     * runs both ways) and caches the result, so later calls for that train ignore trainType.
     */
    private WaitPolicy costFor(Train train, TrainType trainType) {
        WaitingChance waiting = trainType.getMode();
        if(!waiting.isEnabled()) {
            return null;
        }
        WaitPolicy policy = costCache.get(train);
        if(policy == null) {
            float waitTime = waiting.nextSample();
            ChangeChance changes = trainType.getFlags();
            boolean reverse = (changes.isInverted() || isReversible()) && changes.roll();
            policy = WaitPolicy.ofWaitingReverse(waitTime, reverse, train.getSignal());
            costCache.put(train, policy);
        }
        return policy;
    }

    /**
     * Główna funkcja szukająca przejazdu.
     *
     * @param context kontekst, z którego się zaczyna
     * @param next    element, od którego zaczyna się przejazd
     *
     * @return opis przejazdu, albo null, jeśli żaden nie jest możliwy
     */
    public static PathNode find(Segment context, DirectedElement next) {
        // A fresh finder per call, so the visited stack and cost cache never carry over between
        // searches.
        RouteFinder finder = new RouteFinder(context);
        return finder.findPath(next);
    }

    /**
     * Depth-first step: current is already accepted and next is the node reached from it. Returns
     * null on interruption, no neighbours, too much depth or no usable child. A single child is
     * wrapped under current with policy; several are sorted first.
     */
    private PathNode expand(DirectedElement current, Node next, WaitPolicy policy) {
        if(Thread.currentThread().isInterrupted()) {
            LOG.config("Finding path cancelled");
            return null;
        }
        DequeList<GroupNode2> list = DequeList.empty();
        DirectionResolver.collectAll(next, list);
        if(list.isEmpty()) {
            return null;
        }
        // Once more than 25 elements are on the stack the branch is dropped, which bounds the
        // recursion on large graphs.
        if(visited.size() > 25) {
            LOG.warning("Path search to deep, drop path");
            return null;
        }
        DequeList<PathNode> children = DequeList.withCapacity(list.size());
        // Pushed before the children are examined, so expandNode's contains check stops cycles,
        // and onlyOwnedBy and hasRoomFor see this block as an ancestor.
        visited.add(current);
        for(GroupNode2 node : list) {
            Block block = (Block) node.getContent();
            GroupSide side = node.getSide();
            // The neighbour is attached on this side, so the element faces the opposite side to
            // keep travelling away from current.
            DirectedElement next2 = new DirectedElement(block, side.opposite());
            if(isAllowed(next2)) {
                PathNode expand = expandNode(next2);
                if(expand != null) {
                    // A child holding several alternatives on the same line is flattened. Each of
                    // its children becomes its own alternative, rewrapped with next2 and the
                    // child's policy, so it can be sorted alongside the siblings.
                    if(expand.hasMultipleOnSameLine()) {
                        WaitPolicy policy2 = expand.getPolicy();
                        for(PathNode node2 : expand.getChildren()) {
                            children.add(PathNode.of(next2, policy2, node2));
                        }
                    } else {
                        children.add(expand);
                    }
                }
            }
        }
        // Mirrors the push above with no early return in between, keeping the stack balanced for
        // the caller's remaining siblings.
        visited.removeLast();
        int resultSize = children.size();
        if(resultSize == 0) {
            return null;
        }
        PathNode first = children.getFirst();
        if(resultSize == 1) {
            return PathNode.of(current, policy, first);
        }
        // All siblings are ordered by the order of the first child's policy.
        RouteOrder order = first.getPolicy().getOrder();
        boolean multipath = false;
        boolean mixStops = false;
        boolean couple = false;
        // couple is set when a child's effective block differs from its own. Only children whose
        // effective block has a junction can set multipath (reversing) or mixStops (waiting). The
        // loop exits as soon as both of those are set.
        for(PathNode child : children) {
            Block effective = child.effectiveItem();
            if(effective != child.getItem()) {
                couple = true;
            }
            if(effective.getJunction() == null) {
                continue;
            }
            WaitPolicy policy2 = child.getPolicy();
            if(policy2.isReverse()) {
                multipath = true;
            }
            if(policy2.hasWaiting()) {
                mixStops = true;
            }
            if(multipath && mixStops) {
                break;
            }
        }
        // PASS comparators are used when no child waits, the plain ones when some wait but none
        // reverse, and SHUTTLE ones when both. For example, LENGTH with one waiting and one
        // reversing child picks SHUTTLE_LENGTH.
        switch(order) {
            case RANDOM:
                // With waits but no reversal, RANDOM keeps just this shuffled order.
                children.shuffle();
                if(!mixStops) {
                    children.sort(RouteSort.PASS);
                } else if(multipath) {
                    children.sort(RouteSort.SHUTTLE);
                }
                break;
            case LENGTH:
                children.sort(!mixStops ? RouteSort.PASS_LENGTH : !multipath ? RouteSort.LENGTH :
                    RouteSort.SHUTTLE_LENGTH);
                break;
            case ORDER:
            case FIRST:
                children.sort(!mixStops ? RouteSort.PASS_ORDER : !multipath ? RouteSort.ORDER :
                    RouteSort.SHUTTLE_ORDER);
                break;
            case DIRECTION:
                // DIRECTION has no shuttle comparator, so with both waits and reversals the
                // shuffled order is kept.
                children.shuffle();
                if(!mixStops) {
                    children.sort(RouteSort.PASS_DIRECTION);
                } else if(!multipath) {
                    children.sort(RouteSort.DIRECTION);
                }
                break;
            case PATH:
                children.sort(!mixStops ? RouteSort.PASS_DEPTH : !multipath ? RouteSort.DEPTH :
                    RouteSort.SHUTTLE_DEPTH);
                break;
        }
        // Overlap resolution runs only when some child stands for a different effective block.
        if(couple) {
            RouteOverlapResolver.resolveOverlaps(current, children);
        }
        return PathNode.ofChildren(current, policy, children);
    }

    /**
     * Follows consecutive blocks held by the same train and reserved in its station data, ending
     * with a leaf waiting 3.0 where the chain no longer reaches a group node. Any failed check
     * along the chain nulls the whole result.
     */
    private PathNode findStationPath(GroupNode node, Train train) {
        Block currentBlock = node.getContent2();
        if(currentBlock == null || currentBlock.getJunction() != train) {
            return null;
        }
        StationBlock block = train.getMode().getByKey(currentBlock);
        if(block != null && block.isReserved()) {
            GroupSide side = node.getSide().opposite();
            DirectedElement current = new DirectedElement(currentBlock, side);
            if(!isAllowed(current)) {
                return null;
            }
            BlockDirection dir = currentBlock.getDirection();
            // A block without a direction may only be entered forward here.
            if(dir.isEmpty() && side.isPrevious()) {
                return null;
            }
            // A directed block where the segment could turn around ends the walk without a path,
            // and searchFrom falls back to expand.
            if(!dir.isEmpty() && isReversible() && !currentBlock.getOptions().contains(TrackFlag.NO_DIR_CHANGE)) {
                return null;
            }
            Node next = RouteUtils.getNodeAt(currentBlock, side);
            if(!(next instanceof GroupNode)) {
                return PathNode.ofVarChildren(current, WaitPolicy.ofWaiting(3.0F));
            }
            PathNode childPath = findStationPath((GroupNode) next, train);
            // A null tail discards the chain built so far.
            return childPath != null ? PathNode.of(current, directionCost, childPath) : null;
        }
        return null;
    }

    /**
     * Like findStationPath, but used after a stop: on blocks where the train could turn it ends
     * with a leaf carrying policy instead of failing, and it accumulates the length covered.
     */
    private PathNode findPathThrough(GroupNode node, WaitPolicy policy, Train train, float length) {
        Block currentBlock = node.getContent2();
        if(currentBlock == null || currentBlock.getJunction() != train) {
            return null;
        }
        StationBlock block = train.getMode().getByKey(currentBlock);
        if(block != null && block.isReserved()) {
            GroupSide side = node.getSide().opposite();
            DirectedElement current = new DirectedElement(currentBlock, side);
            if(!isAllowed(current)) {
                return null;
            }
            BlockDirection dir = currentBlock.getDirection();
            if(dir.isEmpty() && side.isPrevious()) {
                return null;
            }
            // Continues only where the train cannot turn on this block; otherwise falls through to
            // the leaf below.
            if(dir.isEmpty() || !isReversible() || currentBlock.getOptions().contains(TrackFlag.NO_DIR_CHANGE)) {
                Node next = RouteUtils.getNodeAt(currentBlock, side);
                if(next instanceof GroupNode) {
                    float total = 0;
                    // A zero length stays zero along the whole chain. A non-zero one grows per
                    // block: 40 passed in plus a 25 block gives 65 for the next level.
                    if(length != 0) {
                        total = currentBlock.getLength() + length;
                    }
                    PathNode path = findPathThrough((GroupNode) next, policy, train, total);
                    if(path != null) {
                        // The element becomes criticalCost when its station stop is enabled but
                        // the accumulated length does not fit; otherwise directionCost. The
                        // incoming policy is kept only for the leaf below.
                        policy = block.isEnabled() && !isWithinLimit(currentBlock, total) ? criticalCost : directionCost;
                        return PathNode.of(current, policy, path);
                    }
                }
            }
            return PathNode.ofVarChildren(current, policy);
        }
        return null;
    }

    private boolean isReversible() {
        // A both-ways side setting means the segment may change direction.
        return settings.isBoth();
    }

    private boolean isWithinLimit(Block block, float length) {
        float occupied = RouteUtils.getOccupiedLength(block);
        return RouteUtils.isWithinLimit(length, limit, occupied);
    }

    private static boolean isDeadEnd(Node node) {
        // Null nodes, invalid nodes and nodes the active-route filter rejects all count as end of
        // track.
        return node == null || !node.isValid() || node.accept(new ActiveRouteFilter()) == null;
    }

    private boolean isWithinLength(PathNode node) {
        // Total length of the whole path, but the occupied length of its first block only.
        float length = node.totalLength();
        float occupied = RouteUtils.getOccupiedLength(node.getItem());
        return RouteUtils.isWithinLimit(length, limit, occupied);
    }

    /**
     * Decides what entering one block means: null prunes it, a leaf stops there, a chain passes
     * through and stops later, or the search recurses via expand.
     */
    private PathNode expandNode(DirectedElement current) {
        Block block = current.getElement();
        BlockDirection dir = block.getDirection();
        if(dir.isEmpty() && !current.getDirection().isNext()) {
            return null;
        }
        boolean stopping = false;
        boolean path = false;
        WaitPolicy policy = directionCost;
        Train train = block.getJunction();
        // Only blocks held by a train get a special policy; free blocks keep directionCost.
        if(train != null) {
            //wszystkie odwiedzone bloki należą do tego pociągu
            if(onlyOwnedBy(train)) {
                // expand pushes its element before calling here, so the stack is never empty on
                // this path.
                policy = criticalCostFor(train);
            } else if(!train.getState().isPass()) {
                StationBlock station = train.getMode().getByKey(block);
                if(station != null) {
                    // Stop policy for this finder's vehicle type; null when waiting is disabled.
                    WaitPolicy stop = costFor(train, train.getPosition().getByKey(type));
                    if(stop != null && stop.hasWaiting()) {
                        // In an allowed direction a reserved target becomes the stop, and a block
                        // that only has passengers becomes critical. Against the direction, only a
                        // reserved block with passengers is critical.
                        if(station.isAllowedFor(current.getDirection())) {
                            if(station.isReserved()) {
                                //cel pociągu, zatrzymujemy się
                                policy = stop;
                            } else if(station.hasPassengers()) {
                                policy = criticalCostFor(train);
                            }
                        } else if(station.isReserved() && station.hasPassengers()) {
                            policy = criticalCostFor(train);
                        }
                    } else if(station.hasPassengers()) {
                        policy = criticalCostFor(train);
                        BlockSideInfo info = current.toRoute();
                        //jeśli stan nie jest krytyczny i jest miejsce, to kończymy przejazd na tym bloku
                        if(info.hasSecondary() && !info.hasState(BlockState2.CRITICAL) && hasRoomFor(current)) {
                            stopping = true;
                        }
                    } else {
                        //pociąg nie zatrzymuje się na peronie ani nie zabiera pasażerów, kończymy przejazd
                        return null;
                    }
                    // Remembers whether the station stop is enabled, which later decides
                    // criticalCost on a pass-through.
                    path = station.isEnabled();
                } else {
                    LOG.warning("No station block found with block " + block.getName());
                }
            }
        }
        Node next = RouteUtils.getNodeAt(block, current.getDirection());
        boolean deadEnd = isDeadEnd(next);
        //jeśli blok nie jest przejezdny, to sprawdzamy, czy powinniśmy zmienić kierunek,
        //żeby mógł on być używany jako obrotnica
        if(deadEnd && (dir.isEmpty() || !policy.hasWaiting() || block.getOptions().contains(TrackFlag.NO_DIR_CHANGE) ||
            !isReversible() && !policy.isReverse() || !isPassable(current.reverse()))) {
            return null;
        }
        // With a waiting policy the code first tries to pass through and stop further on, then
        // tries to stop here, and otherwise demotes the policy to critical.
        if(policy.hasWaiting()) {
            if(next instanceof GroupNode && (dir.isEmpty() || !isReversible())) {
                //przejeżdżam przez blok z zatrzymaniem
                float length = block.getLength();
                PathNode childPath = findPathThrough((GroupNode) next, policy, train, length);
                if(childPath != null) {
                    WaitPolicy passPolicy = path && !isWithinLimit(block, length) ? criticalCost : directionCost;
                    PathNode newPath = PathNode.of(current, passPolicy, childPath);
                    // The pass-through is accepted only when the whole chain fits the train
                    // length.
                    if(isWithinLength(newPath)) {
                        return newPath;
                    }
                }
            }
            // The reverse flag is added only on a dead end, marking that the train turns back
            // there.
            if(hasRoomFor(current)) {
                //na ślepym końcu zawracam
                return PathNode.ofVarChildren(current, deadEnd ? policy.withReverse(deadEnd) : policy);
            }
            // No room here, so the search continues past the block with a critical policy.
            policy = criticalCostFor(train);
        }
        // Blocks already on the stack or chosen as stopping points end as a directionCost leaf
        // instead of recursing.
        if(!stopping && !visited.contains(current)) {
            // An untouched default policy on a train's block takes the train's signal as its
            // ordering.
            if(train != null && policy == directionCost) {
                policy = policy.withOrder(train.getSignal());
            }
            return expand(current, next, policy);
        }
        return PathNode.ofVarChildren(current, directionCost);
    }

    private boolean onlyOwnedBy(Train train) {
        // Walks the whole stack; any free block or other train gives false, and an empty stack
        // gives true.
        Iterator<DirectedElement> iterator = visited.reverseIterator();
        while(iterator.hasNext()) {
            Train controller = iterator.next().getElement().getJunction();
            if(controller == null || controller != train) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry for one direction; a side without a valid node yields null.
     */
    private PathNode searchFrom(DirectedElement current) {
        Block block = current.getElement();
        NodeHolder holder = RouteUtils.getSideItems(block, current.getDirection());
        if(!holder.hasValidNode()) {
            return null;
        }
        Node node = holder.getNode();
        if(node instanceof GroupNode) {
            //sprawdzam opcję przejazdu do konkretnej stacji
            Train train = block.getJunction();
            if(train != null) {
                // A station chain of the block's own train is preferred, and the generic search
                // runs only if it fails.
                PathNode path = findStationPath((GroupNode) node, train);
                if(path != null) {
                    return PathNode.of(current, directionCost, path);
                }
            }
        }
        // Each generic search from a start element begins with an empty stack.
        visited.clear();
        return expand(current, node, directionCost);
    }

    /**
     * Whether the train fits into this block, possibly together with the blocks before it on the
     * path.
     */
    private boolean hasRoomFor(DirectedElement current) {
        Block block = current.getElement();
        Train train = block.getJunction();
        // A free block is checked against its own length only.
        if(train == null) {
            float length = block.getLength();
            float occupied = RouteUtils.getOccupiedLength(block);
            return RouteUtils.isWithinLimit(length, limit, occupied);
        }
        StationBlocks blocks = train.getMode();
        StationBlock blockData = blocks.getByKey(block);
        if(blockData == null) {
            //nie ma opisu bloku, nie sprawdzamy
            return false;
        }
        if(!blockData.isEnabled()) {
            //postój nie istnieje, nie sprawdzamy
            return true;
        }
        float length = block.getLength();
        float occupied = RouteUtils.getOccupiedLength(block);
        if(RouteUtils.isWithinLimit(length, limit, occupied)) {
            return true;
        }
        // Walks back from the nearest ancestor while each one shares the assigned track number,
        // adding its length plus the connecting route. For example, a 40 block, a 30 ancestor and
        // a 5 route give 75 to test. A zero-length ancestor accepts at once; missing data, another
        // track or no route rejects.
        if(blockData.hasTracks()) {
            int assigned = blockData.getTracks();
            for(int i = visited.size() - 1; i >= 0; i--) {
                DirectedElement element = visited.get(i);
                Block current2 = element.getElement();
                StationBlock blockData2 = blocks.getByKey(current2);
                if(blockData2 == null || blockData2.getTracks() != assigned) {
                    return false;
                }
                float length2 = current2.getLength();
                if(length2 == 0) {
                    return true;
                }
                TrackRoute route = RouteSearch.route(current2, element.getDirection(), block, current.getDirection());
                if(route == null) {
                    return false;
                }
                length += length2 + route.getTotalLength();
                if(RouteUtils.isWithinLimit(length, limit, occupied)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAllowed(DirectedElement current) {
        // Adds a fit check for turntable-like blocks and, unlike isPassable, skips the context
        // filter.
        boolean allowed = LocUtil.isPermittedBy(type, current) && LocUtil.isAllowed(context, current);
        if(allowed) {
            Block block = current.getElement();
            allowed = !block.getType().isTurntableLike() || RouteUtils.checkFits(block, limit).fits();
        }
        return allowed;
    }

    private boolean isPassable(DirectedElement current) {
        // Used for start elements and for the reversed element at dead ends.
        return LocUtil.isPermittedBy(type, current) && context.getFilter().matches(current) &&
            LocUtil.isAllowed(context, current);
    }

    /**
     * Funkcja szukająca przejazdu od podanego elementu.
     *
     * @param current kontekst, z którego się zaczyna
     *
     * @return opis przejazdu, albo null, jeśli żaden nie jest możliwy
     */
    public PathNode findPath(DirectedElement current) {
        Block block = current.getElement();
        BlockDirection dir = block.getDirection();
        PathNode first = null;
        // SINGLE blocks are searched in one direction only; all other values may combine both.
        switch(dir) {
            case SINGLE:
                // When forward is not possible, the reversed element is tried if turning is
                // allowed; otherwise the result stays null.
                if(!current.getDirection().isNext() || !isPassable(current)) {
                    if(!isReversible() || block.getOptions().contains(TrackFlag.NO_DIR_CHANGE)) {
                        break;
                    }
                    current = current.reverse();
                    if(!isPassable(current)) {
                        break;
                    }
                }
                return searchFrom(current);
            default:
                // Searches forward first, then the reverse when the segment can turn on this
                // block.
                if(isPassable(current)) {
                    first = searchFrom(current);
                }
                if(isReversible() && !block.getOptions().contains(TrackFlag.NO_DIR_CHANGE)) {
                    DirectedElement secondary = current.reverse();
                    if(isPassable(secondary)) {
                        PathNode second = searchFrom(secondary);
                        // When forward failed, the reverse result is returned as it is.
                        if(first == null) {
                            return second;
                        }
                        // Reverse alternatives are appended under the forward element with
                        // forward's policy. A reverse result without children is dropped.
                        if(second != null) {
                            Collection<PathNode> children = second.getChildren();
                            if(!children.isEmpty()) {
                                ImmutableList2<PathNode> merged = first.getChildren().appendAll(children);
                                first = PathNode.ofChildren(current, first.getPolicy(), merged);
                            }
                        }
                    }
                }
                break;
        }
        return first;
    }

}
