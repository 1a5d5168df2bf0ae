/*
 * Reserves blocks for trains next to their current or last block, cancels those reservations, and
 * writes new train sequences onto blocks. A single-step reservation finds the neighbour block,
 * checks its occupancy, derives the entry direction, searches the track-route items between the
 * two blocks, takes them with tryRemove and collectPassable, and then flags the block. Multi-block
 * reservations first validate the whole element list with checkRouteItems and then reserve element
 * by element, each step starting from the block before it. Every change to a block goes through
 * Block.isFlagged with a modifier object holding this reserver and the train. Many methods are
 * synchronized on the reserver.
 */
package app.flow.path;

import app.railway.control.Block;
import app.railway.control.BlockState2;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.Hub;
import app.railway.control.PendingAction;
import app.railway.control.RouteStatus;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import accessory.LocUtil;
import accessory.RouteUtil;
import c.a.m.e.node.GroupNode2;
import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RouteReserver extends ActivationController {

    /**
     * Refusals are logged at INFO, behind an isLoggable check so the message text is only built
     * when it will be written. A failed checked reservation logs a warning.
     */
    private static final Logger LOG = Logger.getLogger(RouteReserver.class.getName());

    public RouteReserver(Hub hub) {
        super(hub);
    }

    // private methods

    private synchronized void reserveInternal(Segment s, Block b, GroupSide side, boolean mustFollowSide) {
        // Tries to reserve the block next to b on the given side for train s. A null train or a
        // missing neighbour ends the call without logging. mustFollowSide picks the urgent
        // reservation path and also loosens the occupancy and direction checks below.
        if (s == null) {
            return;
        }
        Block b2 = RouteUtils.getNeighbour(b, side);
        if (b2 == null) {
            return;
        }

        TrainSequence state = b2.getState();
        if (state.getTrainOnBlock(s) != null) {
            // do not reserve second time
            return;
        }
        // An occupied neighbour is only accepted when mustFollowSide is set and its limit is a
        // real number. For example, a non-forced call into an occupied block, or a forced call
        // into a block whose limit is NaN, is logged and refused.
        if (!state.isFree()) {
            if (!mustFollowSide || Float.isNaN(b2.getLimit())) {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Cannot reserve: " + b.getName() + " -> " + b2.getName());
                }
                return;
            }
        }

        // direction at the next block
        GroupSide dir = RouteUtils.getDirectionOnSection(side.isPrevious() ? b.getMainDisplay() : b.getDisplay(), b2).opposite();
        // A direction that is not set always refuses. A non-forced call also refuses to enter b2
        // on its previous side while b2 has no direction recorded.
        if (!dir.isSet() || !mustFollowSide && dir.isPrevious() && b2.getDirection().isEmpty()) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Not allowed to reserve: " + b.getName() + " -> " + b2.getName());
            }
            return;
        }
        // css collects the pending actions that the path needs. A null search result means no path
        // exists between b and b2.
        DequeList<PendingAction> css = DequeList.empty();
        if (RouteSearch.searchPath(b, side, b2, dir, css) == null) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Cannot find matching track route items from " + b.getName() + " to " + b2.getName());
            }
            return;
        }
        // With no pending actions there are no track items to lock, so only the block itself is
        // reserved. The result is ignored.
        if (css.isEmpty()) {
            tryReserveTrack(b2, dir, s, mustFollowSide);
            return;
        }
        // Both steps must succeed. Because of the short-circuit, collectPassable never runs when
        // tryRemove fails.
        if (!tryRemove(css) || !collectPassable(css, mustFollowSide)) {
            return;
        }

        // If the block takes the reservation, the pending actions become a TrackRoute that is
        // reported through onChanged and bound to b2 through reserveItems. Otherwise the actions
        // are handed to onAdded.
        if (tryReserveTrack(b2, dir, s, mustFollowSide)) {
            TrackRoute pl = TrackRoute.of(css);
            onChanged(pl);
            reserveItems(b2, s, pl);
            return;
        }
        onAdded(css);
    }

    private boolean tryReserveTrack(Block b, GroupSide side, Segment s, boolean force) {
        // force selects the urgent modifier over the conditional add modifier. The result is
        // whatever Block.isFlagged returns for that modifier.
        return force ? sendReserveUrgent(b, side, s) : sendReserve(b, side, s);
    }

    private boolean checkRouteItems(Block b, List<DirectedElement> list, Segment train, boolean checkFree) {
        // An empty list is rejected. Each element must be blocked according to
        // RouteUtils.isBlocked. state always holds the state of the block before the current
        // element, starting with b.
        if (list.isEmpty()) {
            return false;
        }
        DirectedElement last = null;
        TrainSequence state = b.getState();
        int index = 0;
        for (DirectedElement be : list) {
            Block o = be.getElement();
            if (!RouteUtils.isBlocked(o)) {
                return false;
            }
            TrainSequence oss = o.getState();
            if (!oss.isFree()) {
                // An occupied element passes only for a non-strict check, a finite limit and no
                // active train on a special block. A train using the digital protocol is also
                // refused when the element has any train on a special block, and so is a side
                // whose items are critical.
                if (checkFree || Float.isNaN(o.getLimit()) || oss.hasActiveOnSpecialBlock()) {
                    return false;
                }
                if (LocUtil.usesDigitalProtocol(train) && oss.hasAnyOnSpecialBlock()) {
                    return false;
                }
                GroupSide side = be.getDirection();
                if (!!RouteUtils.getSideItems(o, side).hasState(BlockState2.CRITICAL)) {
                    return false;
                }
                // A train sitting at the far side of the element must have a position and a
                // directed travel direction, otherwise the element is refused.
                TrainTarget st = oss.getNeighbor(side.opposite());
                if (st != null && (!st.hasPosition() || !st.getTrain().getDirection().isDirected())) {
                    return false;
                }
            }
            if (last == null) {
                // the first element must lie on the side where the train already is
                if (state.hasTrains()) {
                    TrainTarget t = state.getTrainOnBlock(train);
                    if (t != null) {
                        // If the train already stands on b, the train at b's edge facing the first
                        // element must be this train. For example, a second train standing between
                        // it and the route refuses the route.
                        TrainTarget st = state.getNeighbor(RouteUtils.getDirectionBetween(b, o, be.getDirection()));
                        if (st != t) {
                            return false;
                        }
                    }
                }
            } else {
                // From the second element on, the block before it must be free and the route of
                // the previous element must not be critical. The same block twice in a row is
                // refused directly.
                if (!state.isFree() || last.toRoute().hasState(BlockState2.CRITICAL)) {
                    return false;
                }
                if (last.getElement() == o) {
                    return false;
                }
            }
            // no block may appear twice in the list
            for (int i = 0; i < index - 1; i++) {
                if (list.get(i).getElement() == o) {
                    return false;
                }
            }
            index++;
            last = be;
            // Moves the tracked state forward, so the next element is checked against this
            // element's occupancy.
            state = oss;
        }
        return true;
    }

    /**
     * Returns true, if adjacent sections.
     */
    private boolean linkPreviousSection(GroupNode2 node, Block b) {
        // Links b to o only when the train at o's node side has o as its last reserved block and
        // o's neighbour at the train's location is b.
        if (node == null) {
            return false;
        }
        Block o = (Block) node.getContent();
        if (o == null) {
            return false;
        }
        TrainSequence os = o.getState();
        TrainTarget t = os.getNeighbor(node.getSide());
        if (t != null) {
            if ((o == t.getTrain().getReservation().getLastReserved()) && RouteUtils.getNeighbour(o, t.getLocation()) == b) {
                b.link(o);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true, if linked adjacent section.
     */
    private boolean linkNextSection(GroupNode2 n, Block b, /* direction on block */ GroupSide side) {
        // Mirrors linkPreviousSection but checks the last released block and the opposite of the
        // train's location. On a match it reserves b in the given direction for that train instead
        // of linking.
        if (n == null) {
            return false;
        }
        Block o = (Block) n.getContent();
        if (o == null) {
            return false;
        }
        TrainSequence os = o.getState();
        TrainTarget t = os.getNeighbor(n.getSide());
        if (t != null) {
            Segment ts = t.getTrain();
            if ((o == ts.getReservation().getLastRelease()) && RouteUtils.getNeighbour(o, t.getLocation().opposite()) == b) {
                reserveDirection(b, side, ts);
                return true;
            }
        }
        return false;
    }

    private boolean sendReserveUrgent(Block b, GroupSide direction, Segment s) {
        return b.isFlagged(new ConditionalBlockModifier(this, s, direction));
    }

    private boolean sendReserve(Block block, GroupSide direction, Segment s) {
        return block.isFlagged(new ConditionalAddModifier(this, s, direction));
    }

    // public methods

    /**
     * Reserves the block behind the train's rear block in the train's direction.
     */
    public void releaseRoute(Segment s) {
        // Nothing happens without a last released block, or when the train is not on that block.
        Block b = s.getReservation().getLastRelease();
        if (b == null) {
            return;
        }
        TrainSequence state = b.getState();
        // gets train target to extract the side
        TrainTarget t = state.getTrainOnBlock(s);
        if (t == null) {
            return;
        }
        // gets the side
        GroupSide side = t.getLocation().opposite();

        // The train must be the one standing at that edge of the block, otherwise another train is
        // between it and the neighbour.
        if (state.getNeighbor(side) != t) {
            return;
        }
        // gets next block.
        Block nb = RouteUtils.getNeighbour(b, side);
        // The neighbour must have an active train, and leaving it in the computed direction must
        // lead back to b, before it is reserved in that direction.
        if (nb != null && nb.getState().hasActive()) {
            GroupSide nbDir = RouteUtils.getNextDirection(b, side, nb);
            if (RouteUtils.getNeighbour(nb, nbDir) == b) {
                reserveDirection(nb, nbDir, s);
            }
        }
    }

    /**
     * Non-forced reservation: occupied blocks are refused and the direction checks are strict.
     */
    public void reserve(Segment s, Block b, GroupSide side) {
        reserveInternal(s, b, side, false);
    }

    /**
     * Cancels train reservation on block
     *
     * @param b the block
     * @param s the train
     */
    public synchronized void cancelReservation(Block b, Segment s) {
        // Only a train actually on the block is removed. A missing train makes this a no-op with
        // no flag call.
        TrainSequence ss = b.getState();
        TrainTarget t = ss.getTrainOnBlock(s);
        if (t == null) {
            return;
        }
        b.isFlagged(new FilterModifier(this, s));
    }

    /**
     * Cancels the train's reservations on all its other blocks and places it on the given block.
     * Without a train, all trains are removed from the given block.
     *
     * @param b          the start block
     * @param s          the train; may be null, then only block b is reset
     * @param routeState the direction of the train on the block
     */
    public synchronized void reserveRoutes(Block b, Segment s, GroupSide routeState) {
        // The reserved blocks are walked while cancelReservation runs on each block other than b.
        // b then gets a new sequence holding only this train as active, with a NaN position value
        // and no further data.
        if (s != null) {
            // clean all other blocks
            for (Block o : s.getReservation()) {
                if (o != b) {
                    cancelReservation(o, s);
                }
            }
            if (b != null) {
                // b will hold the train
                TrainTarget t = TrainTarget.control(s, routeState, Double.NaN, null);
                b.setState(TrainSequence.ofActiveTrain(t));
            }
        } else if (b != null) {
            // cnt and st are read once before the loop, so every train listed at that point is
            // handled even as cancellations change the block.
            TrainSequence st = b.getState();
            int cnt = st.getCount();
            for (int i = 0; i < cnt; i++) {
                TrainTarget tt = st.getTrain(i);
                Segment s2 = st.getTrain(i).getTrain();
                cancelReservation(b, s2);
                // A moving train that was leaving a different previous block, where it is still
                // recorded as standing, also gets that block flagged with a FareRateModifier.
                if (tt.isMoving()) {
                    Block sb = s2.getReservation().getPrevious();
                    if (sb != null && sb != b) {
                        TrainSequence ps = sb.getState();
                        TrainTarget ptt = ps.getTrainOnBlock(s2);
                        if (ptt != null && !ptt.isMoving()) {
                            sb.isFlagged(new FareRateModifier(this, ptt));
                        }
                    }
                }
            }
        }
    }

    public synchronized void applyRouteState(Block b, TrainSequence movements) {
        if (b == null) {
            // cannot do anything
            return;
        }
        // Remove all trains from the block that are NOT in the new state,
        // then release moving trains of the new state from their other blocks.
        TrainSequence currentPositions = b.getState();
        int cnt = currentPositions.getCount();
        for (int i = 0; i < cnt; i++) {
            TrainTarget currentTarget = currentPositions.getTrain(i);
            Segment train = currentTarget.getTrain();
            // Trains present on b but missing from the new sequence are cancelled. When such a
            // train was moving, its different previous block, where it still stands, is flagged
            // with a CostRateModifier.
            if (!movements.containsBlock(train)) {
                cancelReservation(b, train);
                if (currentTarget.isMoving()) {
                    Block sb = train.getReservation().getPrevious();
                    if (sb != null && sb != b) {
                        TrainSequence ps = sb.getState();
                        TrainTarget ptt = ps.getTrainOnBlock(train);
                        if (ptt != null && !ptt.isMoving()) {
                            sb.isFlagged(new CostRateModifier(this, ptt));
                        }
                    }
                }
            }
        }
        cnt = movements.getCount();
        for (int i = 0; i < cnt; i++) {
            TrainTarget tt = movements.getTrain(i);
            Segment train = tt.getTrain();
            // A moving train is released from the blocks it leaves (behind b; those reserved ahead
            // stay) when it is the active train of the new state or was not on b before.
            if (tt.isMoving() && (movements.getActiveTrain() == tt || !currentPositions.containsBlock(train))) {
                // withControl(b).getRelease() gives the blocks the train leaves once b is its
                // control block. b itself is skipped because setState below overwrites it.
                for (Block sb : train.getReservation().withControl(b).getRelease()) {
                    if (sb == b) {
                        // will be set anyway
                        continue;
                    }
                    cancelReservation(sb, train);
                }
            }
        }
        // The new sequence is written last, so it replaces whatever the cancellations above left
        // on b.
        b.setState(movements);
    }

    public void reserveFromCurrent(Block current, boolean markLocomotives) {
        TrainSequence cs = current.getState();
        // A block with no active train has nothing to extend from.
        if (cs.hasNoActive()) {
            return;
        }
        // The previous side is tried first when markLocomotives is set, otherwise the next side.
        // The opposite side is only tried if the first link fails.
        GroupSide dir = markLocomotives ? GroupSide.PREV : GroupSide.NEXT;
        if (!linkNextSection(RouteUtils.getFirstNode(current, dir), current, dir)) {
            dir = dir.opposite();
            linkNextSection(RouteUtils.getFirstNode(current, dir), current, dir);
        }
    }

    public void reserveForRoute(Segment train) {
        Block dest = train.getReservation().getLastReserved();
        // Starts from the train's last reserved block. The train must stand on it at the edge
        // matching its own location.
        if (dest == null) {
            return;
        }
        TrainSequence destOcc = dest.getState();
        TrainTarget target = destOcc.getTrainOnBlock(train);
        if (target != null) {
            GroupSide state = target.getLocation();
            if (destOcc.getNeighbor(state) == target) {
                RouteStatus ms = target.getMode();
                // In route or shunt mode, the reservation is forced only for shunting. In any
                // other mode, it is forced when the train's mode is automatic. For example, a
                // shunting move reserves even into an occupied block with a finite limit.
                boolean follow = ms.isRouteOrShunt() ? ms.isShunt() : train.getMode().isAutomatic();
                reserveInternal(train, dest, state, follow);
            }
        }
    }

    /**
     * Cancels the train's reservations on the listed blocks, from the last one back to
     * the given block (excluded).
     *
     * @param list   the blocks
     * @param train  the train
     * @param cancel the block to stop at
     */
    public synchronized void cancelUpTo(ImmutableList2<Block> list, Segment train, Block cancel) {
        // The walk runs from the last block backwards and stops at the first block identical to
        // cancel, which is kept. For example, with [A, B, C] and cancel B, only C is released. If
        // cancel is absent, every block is released.
        if (list.isEmpty()) {
            return;
        }
        ListIterator<Block> blocks = list.listIterator(list.size());
        while (blocks.hasPrevious()) {
            Block b = blocks.previous();
            if (b == cancel) {
                return;
            }
            cancelReservation(b, train);
        }
    }

    public final void cancelTrackRoute(Block b, Segment s) {
        // Places the train on b in its default direction and cancels it everywhere else.
        reserveRoutes(b, s, RouteUtils.getDefaultDirection(s));
    }

    public void reserveAdjacent(Block current, boolean markLocomotives) {
        TrainSequence cs = current.getState();
        // Only a free block is linked. The sides are tried in the reverse order of
        // reserveFromCurrent: the next side first when markLocomotives is set.
        if (!cs.isFree()) {
            return;
        }
        GroupSide dir = markLocomotives ? GroupSide.NEXT : GroupSide.PREV;
        if (!linkPreviousSection(RouteUtils.getFirstNode(current, dir), current)) {
            linkPreviousSection(RouteUtils.getFirstNode(current, dir.opposite()), current);
        }
    }

    public boolean linkSection(Segment train, Block prev, Block next) {
        if (prev == null) {
            return false;
        }
        TrainSequence ss = prev.getState();
        TrainTarget pt = prev.getState().getTrainOnBlock(train);
        // prev is linked into next only when the train stands at the edge of prev matching its
        // location and prev is its last reserved block.
        if (pt != null && ss.getNeighbor(pt.getLocation()) == pt) {
            if (prev == train.getReservation().getLastReserved()) {
                next.link(prev);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean reserveSequence(Segment train, Block b, ImmutableList2<DirectedElement> dir, boolean mark, boolean checkFree) {
        // An absent or inactive train is refused before any check.
        if (train == null || !train.isOn()) {
            return false;
        }
        if (!checkRouteItems(b, dir, train, checkFree)) {
            return false;
        }
        for (DirectedElement be : dir) {
            Block o = be.getElement();
            GroupSide side = be.getDirection();
            // A turntable-like element reserved on both sides gets the outgoing direction from the
            // block before it instead.
            if (side.isBoth() && o.getType().isTurntableLike()) {
                // must check for block type
                side = RouteUtil.getOutgoingDirection(b, o);
            }
            // Individual reservation results are ignored. Once checkRouteItems passes, the method
            // reports true.
            tryReserveTrack(o, side, train, mark);
            b = o;
        }
        return true;
    }

    public synchronized boolean reserveChecked(Segment train, Block from, List<DirectedElement> dir, boolean mark) {
        if (train == null || !train.isOn()) {
            return false;
        }
        // Validation is strict about free blocks unless mark is set.
        if (!checkRouteItems(from, dir, train, !mark)) {
            return false;
        }
        // first find and check the track routes between all elements
        Block prev = from;
        DequeList<TrackRoute> routes = DequeList.empty();
        for (DirectedElement be : dir) {
            // First pass: the start side is taken from the block before each element, and the
            // track route to that element must exist and pass tryRemove. Any failure refuses
            // before any block is reserved.
            GroupSide startSide = RouteUtils.getDirectionFor(prev, train);
            Block next = be.getElement();
            TrackRoute pl = RouteSearch.route(prev, startSide, next, be.getDirection());
            if (pl == null || !tryRemove(pl)) {
                return false;
            }
            routes.add(pl);
            prev = next;
        }
        // Second pass: the routes are read in the same order as the elements, so each iterator
        // step pairs with its element.
        Iterator<TrackRoute> iter = routes.iterator();
        for (DirectedElement be : dir) {
            Block o = be.getElement();
            GroupSide side = be.getDirection();
            TrackRoute r = iter.next();
            if (side.isBoth() && o.getType().isTurntableLike()) {
                // must check for block type
                side = RouteUtil.getOutgoingDirection(from, o);
            }
            // An empty track route has no items, so only the block is reserved.
            if (r.isEmpty()) {
                tryReserveTrack(o, side, train, mark);
            } else {
                // A lock failure here cancels the train on the earlier elements. The later routes
                // hold nothing yet, as the first pass only checks them.
                if (!collectPassable(r, mark)) {
                    LOG.warning("Failed to reserve checked track route items");
                    // The earlier elements are released in list order, stopping before the element
                    // that failed.
                    for (DirectedElement e : dir) {
                        if (e == be) {
                            break;
                        }
                        cancelReservation(e.getElement(), train);
                    }
                    return false;
                }
                // As in the single-step path: a reserved block binds its items and reports them
                // through onChanged, and a refused block hands them to onAdded.
                if (tryReserveTrack(o, side, train, mark)) {
                    onChanged(r);
                    reserveItems(o, train, r);
                } else {
                    onAdded(r);
                }
            }
            from = o;
        }
        return true;
    }

    public boolean reserveItems(Block b, Segment train, TrackRoute items) {
        // Binds the track route items to the block for the train through a ChangeModifier and
        // returns whether the block accepted it.
        return b.isFlagged(new ChangeModifier(this, train, items));
    }

    public synchronized boolean reserveDirection(Block b, GroupSide direction, Segment t) {
        // Marks the block for the train in the given direction through an UnlessFilterModifier and
        // returns the result of isFlagged.
        return b.isFlagged(new UnlessFilterModifier(this, t, direction));
    }
}
