package app.railway.control;

import app.util.DequeList;
import app.util.LengthUnit;
import accessory.DirectionResolver;
import accessory.FitState;
import accessory.LocUtil;
import accessory.RouteUtil;
import accessory.TrackItemType;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;
import c.a.m.e.node.TurnoutNode;

/** Route utilities. */
public final class RouteUtils {

    /**
     * Limits the distance to run by the remaining block length. A negative target counts back from
     * the end. With remain 0, only a positive target is kept, otherwise 0. For example, with
     * remain 20: target 30 gives 20, target -5 gives 15, and target 0 gives 0.
     */
    public static float clampForward(float target, float remain) {
        return remain == 0 ? target > 0 ? target : 0 : target >= 0 ? Math.min(remain, target) : target + remain;
    }

    /** Clamp the scalar value using a distance value, when negative value means remaining distance.
     *
     * @param target the target remaining distance to run.
     * @param remain the length of the block to run in one direction.
     * @return clamped value of the desired distance to run. */
    public static float clampBackward(float target, float remain) {
        // Differs from clampForward only for target 0 with a nonzero remain. Here that gives the
        // whole remain (0 with remain 20 gives 20), because only a strictly positive target goes
        // through min.
        return remain == 0 ? target > 0 ? target : 0 : target > 0 ? Math.min(remain, target) : target + remain;
    }

    /** Get stop distance based on the specified braking model and block type.
     *
     * @param model braking model with data to apply.
     * @param type block type for stop distance.
     * @return stop distance rounded to 1 decimal digit. */
    public static final float getStopDistance(Scale model, BlockType type) {
        // Base stop distance by block type: 5 cm at stations, sidings and shunts, 3 cm on
        // turntables and transfer tables, and 10 cm elsewhere.
        float stopDistance;
        switch (type) {
            case STATION:
            case SIDING:
            case SHUNT:
                stopDistance = LengthUnit.CM.apply(5);
                break;
            case TURNTABLE:
            case TRANSFER_TABLE:
                stopDistance = LengthUnit.CM.apply(3);
                break;
            default:
                stopDistance = LengthUnit.CM.apply(10);
                break;
        }
        // Scales the base by the braking curve, then rounds to one decimal. For example, 12.36
        // becomes 12.4.
        return Math.round(model.distanceFor(stopDistance) * 10) / 10f;
    }

    /** Find section index to make a step on the train.
     *
     * @param reserve reservation of the transit.
     * @param target target of train or destination to check.
     * @return conditional index value for next possible action for the reservation. */
    public static int findLengthIndex(BlockReservation reserve, TrainTarget target) {
        // Returns 0 when there is nothing to measure or the train fits, -1 when a negative-length
        // train does not fit, and otherwise a section index.
        Block block = reserve.getControl();
        // if block is undefined
        if (block == null) {
            return 0;
        }
        // if length of the block is undefined
        float blockLength = block.getLength();
        if (blockLength == 0) {
            return 0;
        }
        // if length of the train is undefined
        float trainLength = LocUtil.getTrainLength(target.getTrain());
        if (trainLength == 0) {
            return 0;
        }
        // Free length is clamped at 0 when the occupied length exceeds the block length.
        float remain = Math.max(blockLength - getOccupiedLength(block), 0);
        // A negative train length must be strictly smaller than the free length. For example, -30
        // with 40 free gives 0, and -30 with 30 free gives -1.
        if (trainLength < 0) {
            return -trainLength < remain ? 0 : -1;
        }
        // A train that fits, including an exact fit, gives 0. Otherwise the train length is
        // located within the sections that follow the free part.
        return trainLength <= remain ? 0 : RouteUtils.findSectionIndex(reserve, target, remain, trainLength);
    }

    /** Find section index for the position of the train in the reservation route.
     *
     * @param reserve reservation of the transit.
     * @param target target of train or destination to check.
     * @param start position from the beginning the route to start (cm).
     * @param distance position from the beginning the route (total length from the beginning of the route).
     * @return route position index or -1 if position not in the route. */
    public static int findSectionIndex(BlockReservation reserve, TrainTarget target, float start, float distance) {
        // return zero member for distance from beginning of the block
        if (distance <= start) {
            // Index layout: 0 is within start, and 1 is within the train's own route. After that,
            // each release block i takes index 2+2i and its channel 3+2i.
            return 0;
        }
        int index = 0;
        // For example, with start 10 and route length 50, a distance of 40 gives 1. With a first
        // release block of 20, a distance of 80 gives 2.
        float sum = start + target.getOptions().getTotalLength();
        // return first member for distance inside the train
        if (distance <= sum) {
            return 1;
        }
        // find after train
        index += 2; // index of the next release block
        for (Block nextBlock : reserve.getRelease()) {
            // block length is undefined
            float length = nextBlock.getLength();
            // A block of unknown length ends the search at that block's index, because later
            // positions cannot be measured.
            if (length == 0) {
                return index;
            }
            sum += length;
            if (distance <= sum) {
                return index;
            }
            // The index moves past the channel slot even when the channel has no length, so each
            // block always takes two indices.
            index += 1; // index of the channel
            // check channel
            float lenChannel = RouteUtils.getChannel(nextBlock, target.getTrain()).getTotalLength();
            if (lenChannel > 0) {
                sum += lenChannel;
                if (distance <= sum) {
                    return index;
                }
            }
            index += 1; // index of the next block
        }
        return -1; // beyond reservation range
    }

    /** Check route condition between two blocks.
     *
     * @param knownBlock the starting block to find route.
     * @param blockTo the destination block to enter.
     * @return logic mode for the specified route. */
    public static LogicMode checkRoute(Block knownBlock, Block blockTo) {
        GroupSide toSide2 = RouteUtils.getRouteDirection(blockTo);
        // A destination whose active train side is not single, including one with no active train,
        // gives NOT.
        if (!toSide2.isSingle()) {
            return LogicMode.NOT;
        }
        GroupSide userSide = null;
        LogicMode condition;
        // A turntable takes its side from the route geometry and is checked once. Other blocks try
        // their own direction first, with NEXT when unset, then the opposite side.
        if (knownBlock.getType().isTurntable()) {
            userSide = RouteUtil.getRouteDirection(knownBlock, blockTo, TrackItemType.SIDE);
        } else {
            GroupSide fromSide = knownBlock.getState().getDirection();
            if (!fromSide.isSet()) {
                fromSide = GroupSide.NEXT;
            }
            condition = RouteUtils.checkRouteCondition(knownBlock, fromSide, blockTo, toSide2);
            if (!condition.isNot()) {
                return condition;
            }
            userSide = fromSide.opposite();
        }
        condition = RouteUtils.checkRouteCondition(knownBlock, userSide, blockTo, toSide2);
        return condition;
    }

    /** Check the route condition between two specified blocks.
     *
     * @param blockFrom the source block to go out.
     * @param fromSide side to go out from block.
     * @param blockTo the target (destination) block to enter to it.
     * @param toSide2 side to enter to direction block.
     * @return normal state if route defined by nodes is normal, anti-state otherwise, or NOT if no valid node is found. */
    private static LogicMode checkRouteCondition(Block blockFrom, GroupSide fromSide, Block blockTo, GroupSide toSide2) {
        // node from block from SIDE
        Node sideNode = getNodeAt(blockFrom, fromSide);
        if (sideNode != null) {
            GroupNode2 blockNode = DirectionResolver.findAt(sideNode, blockTo, toSide2);
            if (blockNode != null && blockNode.isValid()) {
                GroupSide nodeSide = blockNode.getSide();
                // With a single-sided group node, the route is normal when the node faces away
                // from fromSide. Otherwise the outgoing direction between the blocks decides.
                boolean normal = nodeSide.isSingle() ?
                        nodeSide == fromSide.opposite() :
                        RouteUtil.getOutgoingDirection(blockFrom, blockTo) == fromSide;
                return normal ? LogicMode.NORMAL : LogicMode.ANTI;
            }
        }
        return LogicMode.NOT;
    }

    /** Get neighbour for the specified side.
     *
     * @param blockFrom block to search.
     * @param side side of the neighbour.
     * @return neighbour or null if this side has no neighbour. */
    public static Block getNeighbour(Block blockFrom, GroupSide side) {
        // Only PREV and NEXT have neighbours. Any other side gives null.
        return switch (side) {
            case PREV -> blockFrom.getPrevious2();
            case NEXT -> blockFrom.getNext2();
            default -> null;
        };
    }

    /** Get default direction for the specified train.
     * For a digital locomotive the direction of the locomotive is used,
     * otherwise the direction of the controlled block, if any.
     *
     * @param measure target train.
     * @return detected train direction, PREV or NEXT, or the block direction. */
    public static GroupSide getDefaultDirection(Segment measure) {
        // A digital locomotive yields PREV only when its direction is BOTH, and NEXT otherwise.
        // Without one, the controlled block's direction is used, which may be unset, or NEXT when
        // there is no controlled block.
        Locomotive user = LocUtil.getLoc(measure);
        if (user != null && user.getController().getProtocol().isDigital()) {
            if (user.getStatus().isBackward()) {
                return GroupSide.PREV;
            }
        } else {
            BlockReservation booking = measure.getReservation();
            Block curBlock = booking.getControl();
            if (curBlock != null) {
                // direction is defined by direction defined on the block
                return curBlock.getState().getDirection();
            }
        }
        return GroupSide.NEXT;
    }

    /** Get route direction between two blocks.
     *
     * @param knownBlock current block.
     * @param toBlock next block.
     * @param fromSide current train side.
     * @return route direction. */
    public static GroupSide getDirectionBetween(Block knownBlock, Block toBlock, GroupSide fromSide) {
        if (knownBlock.getType().isTurntable()) {
            return RouteUtil.getRouteDirection(knownBlock, toBlock, TrackItemType.SIDE);
        }
        return DirectionResolver.resolveDirection(knownBlock, toBlock, fromSide);
    }

    /** Find direction for moving to the next block.
     *
     * @param knownBlock current block.
     * @param fromSide current side from current block.
     * @param toBlock next block.
     * @return found direction or NONE. */
    public static GroupSide getNextDirection(Block knownBlock, GroupSide fromSide, Block toBlock) {
        // Search order depends on the side. PREV looks at the main display first, any other side
        // at the display part first. The first set direction wins.
        if (fromSide.isPrevious()) {
            // look first on main display
            GroupSide direction = RouteUtils.getDirectionOnSection(knownBlock.getMainDisplay(), toBlock);
            if (direction.isSet()) {
                return direction;
            }
            // otherwise proceed with display part
            return RouteUtils.getDirectionOnSection(knownBlock.getDisplay(), toBlock);
        }
        // look first on display part
        GroupSide direction = RouteUtils.getDirectionOnSection(knownBlock.getDisplay(), toBlock);
        if (direction.isSet()) {
            return direction;
        }
        // otherwise proceed with main display
        return RouteUtils.getDirectionOnSection(knownBlock.getMainDisplay(), toBlock);
    }

    /** Get the side of the group nodes found from the specified node to the destination block.
     *
     * @param knownNode node to search from.
     * @param toBlock destination block.
     * @return direction found, or NONE. */
    public static GroupSide getDirectionOnSection(Node knownNode, Block toBlock) {
        if (knownNode != null) {
            DequeList<GroupNode2> result = DequeList.empty();
            DirectionResolver.collectFrom(knownNode, result, toBlock);
            if (!result.isEmpty()) {
                // A destination owned in both directions takes the first node's side. Otherwise
                // any node on the PREV side makes the result PREV.
                if (toBlock.getDirection() == BlockDirection.BOTH) {
                    return result.getFirst().getSide();
                }
                for (GroupNode2 node : result) {
                    if (node.getSide().isPrevious()) {
                        return GroupSide.PREV;
                    }
                }
                return result.getFirst().getSide();
            }
        }
        return GroupSide.NONE;
    }

    /** Get the movement point of the train in its reservation.
     *
     * @param measure train to check.
     * @param fromStart true to use the controlled block, otherwise the last reserved block.
     * @return block with the direction of the train on it. */
    public static DirectedElement getMovementPoint(Segment measure, boolean fromStart) {
        BlockReservation booking = measure.getReservation();
        Block block;
        GroupSide to;
        // A FRONT train moving both ways, or a REAR train that is not, starts from the last
        // released block facing the opposite way. All other cases use the controlled or last
        // reserved block, chosen by fromStart.
        switch (measure.getSide()) {
            case FRONT:
                if (measure.getDirection().isBackward()) {
                    block = booking.getLastRelease();
                    to = RouteUtils.getDirectionFor(block, measure).opposite();
                } else if (fromStart) {
                    block = booking.getControl();
                    to = RouteUtils.getDirectionFor(block, measure);
                } else {
                    block = booking.getLastReserved();
                    to = RouteUtils.getDirectionFor(block, measure);
                }
                break;
            case REAR:
                if (measure.getDirection().isBackward()) {
                    if (fromStart) {
                        block = booking.getControl();
                        to = RouteUtils.getDirectionFor(block, measure);
                    } else {
                        block = booking.getLastReserved();
                        to = RouteUtils.getDirectionFor(block, measure);
                    }
                } else {
                    block = booking.getLastRelease();
                    to = RouteUtils.getDirectionFor(block, measure).opposite();
                }
                break;
            default:
                if (fromStart) {
                    block = booking.getControl();
                    to = RouteUtils.getDirectionFor(block, measure);
                } else {
                    block = booking.getLastReserved();
                    to = RouteUtils.getDirectionFor(block, measure);
                }
        }
        return DirectedElement.of(block, to);
    }

    /** Check whether a train of the specified length fits into the block.
     *
     * @param targetBlock block to check.
     * @param length train length.
     * @return fit state. */
    public static FitState checkFits(Block targetBlock, float length) {
        // block length is unknown
        float length0 = targetBlock.getLength();
        // A block of unknown length counts as fitting, while an unknown train length gives
        // UNKNOWN. The free length here is not clamped at 0.
        if (length0 == 0) {
            return FitState.FITS;
        }
        if (length == 0) {
            return FitState.UNKNOWN;
        }
        float remain = length0 - getOccupiedLength(targetBlock);
        // A negative length that would fit is reported as UNKNOWN, not FITS. A positive length
        // equal to the free length fits.
        if (length < 0) {
            return -length < remain ? FitState.UNKNOWN : FitState.TOO_LARGE;
        }
        return length > remain ? FitState.TOO_LARGE : FitState.FITS;
    }

    /** Add first action for the specified train to the block.
     *
     * @param toBlock the destination block.
     * @param train target train instance. */
    public static void addFirstAction(Block toBlock, Segment train) {
        // Each add* method hands the train to the block through a visitor.
        toBlock.isFlagged(new ResetVisitor(train));
    }

    /** Add train action on the destination block.
     *
     * @param toBlock the destination block.
     * @param train target train instance.
     * @param route route instance. */
    public static void addActionWithChange(Block toBlock, Segment train, TrackRoute route) {
        toBlock.isFlagged(new TargetChangeVisitor(train, route));
    }

    /** Add occupancy action to the destination block.
     *
     * @param destBlock the destination block.
     * @param measure target occupancy data. */
    public static void addSpeedAction(Block destBlock, Occupancy2 measure) {
        destBlock.applyOccupancy(new BlockUpdater(measure));
    }

    /** Check the target value against the limit given by the speed value.
     * For a positive speed the size is subtracted from it.
     *
     * @param speed speed value.
     * @param target target value.
     * @param size size subtracted from a positive speed.
     * @return true if either value is unspecified or the absolute target is within the limit. */
    public static boolean isWithinLimit(float speed, float target, float size) {
        // zero value means unspecified
        if (target == 0 || speed == 0) {
            return true;
        }
        // For example, speed 100 and size 20 allow a target up to 80, so -70 passes. A negative
        // speed ignores size: speed -50 rejects target 60.
        target = target < 0 ? -target : target;
        return target <= (speed < 0 ? -speed : speed - size);
    }

    /** Check block for train enter.
     *
     * @param train target train instance.
     * @param toBlock target block to check.
     * @return true if train can be placed into the block. */
    public static boolean canEnter(Segment train, Block toBlock) {
        TrainSequence trainState = toBlock.getState();
        TrainTarget destination = trainState.getTrainOnBlock(train);
        // If this train already targets the block moving forward, the block holds trains or has no
        // transition set, and the target is not marked occupied, the remover visitor decides. In
        // every other case the block must be free.
        if (destination != null && destination.getMode().isRouteOrShunt()) {
            if (trainState.hasTrains() || toBlock.getTransition().isEmpty()) {
                if (!destination.getOptions().isOccupied()) {
                    return toBlock.isFlagged(new BusBlockRemover(train));
                }
            }
        }
        return trainState.isFree();
    }

    /** Check whether direction changes are allowed on the block.
     *
     * @param block target base object to check.
     * @return true if specified block allows direction changes. */
    public static final boolean isReversible(Block block) {
        // Blocks owned in both directions or flagged NO_DIR_CHANGE never allow reversing.
        return !block.getDirection().isActive() && !block.getOptions().contains(TrackFlag.NO_DIR_CHANGE);
    }

    /** Check whether any parent turnout node of the specified node requires slow speed:
     * a slow turnout, or a standard turnout in diverging state.
     *
     * @param node target node to check.
     * @return true if a parent turnout requires slow speed. */
    public static boolean isSlowed(GroupNode2 node) {
        Node parent = node;
        // Walks every ancestor. The first slow turnout, or standard turnout in diverging state,
        // returns true. A standard turnout's state must be a TurnoutState for the cast.
        while ((parent = parent.getParentNode()) != null) {
            if ((parent instanceof TurnoutNode pointNode)) {
                TrackElement point = pointNode.getTurnout();
                SpeedType2 speedType = point.getSpeedType();
                if (speedType == SpeedType2.STANDARD) {
                    if (((TurnoutState) point.getState()).isDiverging()) {
                        return true;
                    }
                } else if (speedType == SpeedType2.SLOW) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Get route direction (travel direction of the active train on the specified block).
     *
     * @param target the target block to check.
     * @return train location value, or NONE. */
    public static GroupSide getRouteDirection(Block target) {
        if (target != null) {
            TrainTarget train = target.getState().getActiveTrain();
            if (train != null) {
                return train.getLocation();
            }
        }
        return GroupSide.NONE;
    }

    /** Get first group node on the specified side of the block.
     *
     * @param fromBlock the source where search from.
     * @param toSide2 side of the block to check.
     * @return the searched node or null, if node does not exist. */
    public static GroupNode2 getFirstNode(Block fromBlock, GroupSide toSide2) {
        Node node = RouteUtils.getNodeAt(fromBlock, toSide2);
        // Null when the block has no node on that side.
        return node != null ? node.getNode() : null;
    }

    /** Add train action for the specified train to the block.
     *
     * @param toBlock the destination block.
     * @param train target train instance. */
    public static void addTrainAction(Block toBlock, Segment train) {
        toBlock.applyOccupancy(new TrainUpdater(train));
    }

    /** Check whether the block is the neighbour on the specified side.
     *
     * @param from source block to check.
     * @param side side of the source block to check.
     * @param neighbour neighbour to find and check.
     * @return true if neighbour is on the specified side of the source block. */
    public static boolean isNeighbour(Block from, GroupSide side, Block neighbour) {
        return switch (side) {
            case PREV -> from.getPrevious2() == neighbour;
            case NEXT -> from.getNext2() == neighbour;
            case BOTH -> from.getNext2() == neighbour || from.getPrevious2() == neighbour;
            default -> false;
        };
    }

    /** Get block occupied length, or the stop distance if it is not defined.
     *
     * @param block block instance to compute.
     * @return block occupied length or stop distance for the specified block. */
    public static final float getOccupiedLength(Block block) {
        float result = block.getLength2();
        // NaN means no occupied length is set, so the block's stop distance stands in.
        if (Float.isNaN(result)) {
            result = RouteUtils.getStopDistance(block.getShape(), block.getType());
        }
        return result;
    }

    /** Get route direction for the specified train.
     *
     * @param targetBlock target block to check.
     * @param measure train to check.
     * @return location direction for the train or NONE, if the train is not on the block. */
    public static GroupSide getDirectionFor(Block targetBlock, Segment measure) {
        if (targetBlock != null) {
            TrainTarget trainTarget = targetBlock.getState().getTrainOnBlock(measure);
            if (trainTarget != null) {
                return trainTarget.getLocation();
            }
        }
        return GroupSide.NONE;
    }

    /** Get node for the specified location.
     *
     * @param targetBlock target block.
     * @param location location side for a train.
     * @return node at the selected location. */
    public static Node getNodeAt(Block targetBlock, GroupSide location) {
        return RouteUtils.getSideItems(targetBlock, location).getNode();
    }

    /** Get blocked state of the block, depending on the block timing mode and active state.
     *
     * @param target target block to check.
     * @return true if block is blocked for this time. */
    public static final boolean isBlocked(Block target) {
        // A timed block with active timing counts as blocked only while its location element does
        // not lock it.
        return target.isEnabled() && target.getTiming().isUnknownOrOn() && !RouteUtils.isLocked(target);
    }

    /** Get route options of the specified train on the block.
     *
     * @param block block to search.
     * @param measure train to check.
     * @return route of the train on the block or empty route, if the train is not on the block. */
    public static TrackRoute getChannel(Block block, Segment measure) {
        TrainTarget route = block.getState().getTrainOnBlock(measure);
        return route != null ? route.getOptions() : TrackRoute.EMPTY;
    }

    /** Get side information. It's selected by side (prev, next, both).
     *
     * @param block block to check.
     * @param side requested side of the block.
     * @return side information for the specified side. */
    public static BlockSideInfo getSideItems(Block block, GroupSide side) {
        return switch (side) {
            case PREV -> block.getPrevious();
            case NEXT -> block.getNext();
            // BOTH is served only for turntables, which use their next side. Other blocks and
            // sides get EMPTY.
            case BOTH -> block.getType().isTurntable() ? block.getNext() : BlockSideInfo.EMPTY;
            default -> BlockSideInfo.EMPTY;
        };
    }

    /** Is this block locked by the element of its location.
     *
     * @param block block to check.
     * @return true if location is locked. */
    public static boolean isLocked(Block block) {
        CrossingPoint location = block.getLocation();
        if (location != null) {
            Measurable dependent = location.getElement();
            if (dependent.getOptions2().isBridge()) {
                StateValue state = dependent.getState();
                // Locks only when the element's option is on and the crossing is open or has not
                // yet reached its target state.
                if (state == CrossingState.OPEN || state != dependent.getTargetState()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Get occupancy information for the specified train on the block.
     *
     * @param destination destination block to check.
     * @param measure train to check.
     * @return occupancy information for the specified train. */
    public static Occupancy2 getSpeedFor(Block destination, Segment measure) {
        return destination.getOccupancy().findByKey(measure);
    }

    /** Get signal aspect for the specified side of the block.
     *
     * @param knownTrack block to check;
     * @param knownSide side of the block.
     * @return aspect of the signal, or the unknown stop aspect for other sides. */
    public static Aspect getSignalAt(Block knownTrack, GroupSide knownSide) {
        // PREV reads the signal class and NEXT the aspect. Other sides get the unknown stop
        // aspect.
        return switch (knownSide) {
            case PREV -> knownTrack.getSignalClass();
            case NEXT -> knownTrack.getAspect();
            default -> Aspect.stopUnknown();
        };
    }

    /** Add exit action for the specified train to the block. */
    public static void addExitAction(Block fromBlock, Segment train) {
        fromBlock.isFlagged(new RemoveVisitor(train));
    }

    /** Get travel distance to the end of block or moving train on the specified side.
     *
     * @param targetBlock block to check;
     * @param side side of train to measure distance.
     * @return free distance or NaN if no train with a position is on the block. */
    public static float getDistanceToEnd(Block targetBlock, GroupSide side) {
        TrainSequence sequence = targetBlock.getState();
        int listCount = sequence.getCount();
        TrainTarget found = null;

        // first train ahead
        if (listCount > 0) {
            // NEXT scans from the first train and other sides from the last. Trains without a
            // position are skipped.
            if (side.isNext()) {
                for (int trainIndex = 0; trainIndex < listCount; trainIndex++) {
                    TrainTarget target = sequence.getTrain(trainIndex);
                    if (target.hasPosition()) {
                        found = target;
                        break;
                    }
                }
            } else {
                for (int trainIndex = listCount - 1; trainIndex >= 0; trainIndex--) {
                    TrainTarget target = sequence.getTrain(trainIndex);
                    if (target.hasPosition()) {
                        found = target;
                        break;
                    }
                }
            }
        }

        if (found == null) {
            return Float.NaN;
        }
        float position = found.getDistance();
        // For a train located on this side, the result is its position minus its length; otherwise
        // it is the block length minus its position. For example, in a 100 block with position 70
        // and length 30, this gives 40 or 30.
        return found.getLocation() == side ?
                position - found.getTrain().getLength() :
                targetBlock.getLength() - position;
    }
}
