package app.railway.control;

import accessory.CarList;
import accessory.CarPosition;
import accessory.DirectionResolver;
import accessory.Lane;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;
import app.util.DequeList;
import app.util.ImmutableList2;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for lanes (Target) and cars (TrackBlock): speed limits, route-node lookup between
 * lanes, entry and fit checks for cars, and syncing each feedback stock's occupancy with the cars
 * on a lane. Several checks add a filter listener to a lane and return what addListener reports.
 * findRouteNode goes through findPath and getNeighbour to the node beside a lane side. It then
 * uses that group node directly or collects candidates and lets PathBuilder choose one.
 */
public final class RouteUtil {
    private static Logger LOG = Logger.getLogger(RouteUtil.class.getName());

    private RouteUtil() {
    }

    /**
     * A non-positive value counts from the offset: -2 with offset 10 gives 8, and 0 gives the
     * offset.
     */
    public static float orIfNotPositive(float value, float offset) {
        if (value > 0.0f) return value;
        return offset + value;
    }

    /**
     * Takes the lower of the lane speed and the side speed at the position when both are positive,
     * otherwise whichever is positive, otherwise the lane type's default. For example, lane 60 and
     * side 40 give 40.
     */
    public static float findLength(Target lane, LaneSideInfo sideInfo, float position) {
        float sideLimit = sideInfo.getOffsets().speedAt(position);
        float laneLimit = lane.getSpeed();
        if (laneLimit > 0.0f) {
            if (sideLimit > 0.0f) return Math.min(laneLimit, sideLimit);
            return laneLimit;
        }
        if (sideLimit > 0.0f) return sideLimit;
        return lane.getType().getDefaultSpeed();
    }

    /**
     * Walks the cars in order alongside the feedback stocks in the cars' direction, and returns
     * the current car index when the wanted stock comes up. Returns 0 for no cars, size when the
     * cars run out, and -1 when the stock is never met.
     */
    public static int findIndex(CarList cars, FeedbackSet feedback, RollingStock stock) {
        int size = cars.size();
        if (size == 0) return 0;
        int stockIndex = 0;
        RollingStock group = cars.get(stockIndex).getFeedback();
        // Skips leading cars with no feedback; if no car has one, size is returned.
        for (; group == null; group = cars.get(stockIndex).getFeedback()) {
            ++stockIndex;
            if (stockIndex == size) {
                return stockIndex;
            }
        }
        Iterator<RollingStock> iter = feedback.iteratorFor(cars.getDirection());
        while (iter.hasNext()) {
            RollingStock feedbackStock = iter.next();
            if (feedbackStock == stock) return stockIndex;
            // Advances while the current car's feedback is this stock, so several cars on one
            // stock are passed together.
            for (; feedbackStock == group; group = cars.get(stockIndex).getFeedback()) {
                ++stockIndex;
                if (stockIndex == size) {
                    return stockIndex;
                }
            }
        }
        return -1;
    }

    public static Node findPath(Target lane, GroupSide side) {
        return getNeighbour(lane, side).getNode();
    }

    /**
     * Returns null with a warning when fromSide is not set. A group node found directly must hold
     * the target lane and either accept both sides or cover the side opposite toSide. Otherwise
     * the candidate nodes toward the target are collected, and PathBuilder picks one, possibly
     * adding to pending.
     */
    public static GroupNode2 findRouteNode(Target from, GroupSide fromSide, Target to, GroupSide toSide, DequeList<PendingAction> pending) {
        GroupNode2 groupNode;
        if (!fromSide.isSet()) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Could not find path from lane '" + from.getName() + " to " + to.getName());
            }
            return null;
        }
        Node node = findPath(from, fromSide);
        if (node instanceof GroupNode2) {
            groupNode = (GroupNode2) node;
            if (groupNode.getContent() != to) return null;
            if (toSide.isBoth()) return groupNode;
            if (groupNode.getSide().covers(toSide.opposite())) return groupNode;
            return null;
        } else {
            DequeList<GroupNode2> groupNodes = DequeList.empty();
            DirectionResolver.collectOn(node, groupNodes, to, toSide.opposite());
            groupNode = PathBuilder.collectPath(groupNodes, pending);
        }
        return groupNode;
    }

    public static TrackBlock carOf(Occupancy occupancy) {
        if (occupancy instanceof CarTarget)
            return ((CarTarget) occupancy).getCar();
        return null;
    }

    /**
     * Brings each feedback stock's occupancy in line with the lane's cars, clearing every stock
     * when there are none. Otherwise cars and stocks are walked together in the cars' direction. A
     * stock that matches the current car's feedback gets that car, and any other stock holding a
     * car is cleared.
     */
    public static void updateOccupancy(Target signal, CarList cars) {
        Occupancy occupancy;
        RollingStock feedback;
        FeedbackSet feedbackSet = signal.getPathState();
        int size = cars.size();
        if (size == 0) {
            Iterator<RollingStock> iter = feedbackSet.iterator();
            while (iter.hasNext()) {
                RollingStock stock = iter.next();
                stock.assignGroup(Occupancy.none());
            }
            return;
        }
        int carIndex = 0;
        CarPosition position = cars.get(carIndex);
        feedback = position.getFeedback();
        // Skips cars without feedback; position becomes null when none is left, so the later
        // stocks can only be cleared.
        for (; feedback == null; feedback = position.getFeedback()) {
            if (++carIndex >= size) {
                position = null;
                break;
            }

            position = cars.get(carIndex);
        }

        Iterator<RollingStock> iter = feedbackSet.iteratorFor(cars.getDirection());
        while (iter.hasNext()) {
            RollingStock stock = iter.next();
            occupancy = stock.getGroup();
            Occupancy.Kind kind = occupancy.getKind();
            if (position != null && position.getFeedback() == stock) {
                TrackBlock car = position.getCar();
                // Keeps an occupancy that already names this car instead of replacing it.
                if (!kind.isCar() || carOf(occupancy) != car) {
                    stock.assignGroup(CarTarget.of(car));
                }
                // skip the following positions reported by the same feedback
                while (++carIndex < size) {
                    position = cars.get(carIndex);
                    if (position.getFeedback() != stock) break;
                }
                if (carIndex >= size) {
                    position = null;
                }
            } else if (kind.isCar()) {
                // Only car occupancies are cleared; other kinds stay as they are.
                stock.assignGroup(Occupancy.none());
            }
        }
    }

    public static boolean canRelease(Target lane) {
        return lane.addListener(new ReleaseFilter());
    }

    /**
     * A car may enter when the lane is empty, when it is already first, or when it is no faster
     * than the first car. A faster car needs a known gap (distance minus the first car's length)
     * of at least 1.4 times its own length, scaled by the relative speed difference. For example,
     * length 10 at speed 20 behind speed 10 needs 10*1.4*0.5 = 7. Without a position the answer is
     * false.
     */
    public static boolean canEnter(Target lane, TrackBlock car) {
        CarList cars = lane.getBlock();
        if (cars.isEmpty()) return true;
        CarPosition position = cars.getFirst();
        TrackBlock firstCar = position.getCar();
        if (firstCar == car) return true;
        float firstSpeed = firstCar.getSpeed();
        float newCarSpeed = car.getSpeed();
        if (newCarSpeed <= firstSpeed) return true;
        if (position.hasPosition()) {
            float carGap = position.getDistance() - firstCar.getLength();
            float maxGap = car.getLength() * 1.4f * ((newCarSpeed - firstSpeed) / newCarSpeed);
            return carGap >= maxGap;
        }
        return false;
    }

    public static boolean isBlockedBy(TrackBlock car, Target lane) {
        return lane.addListener(new RemoveFilter(car));
    }

    /**
     * Refuses when the car is already in the new lane's owner, unless that owner is the current
     * lane and the car's position there is unreserved. It also refuses an occupied lane running
     * the other way, or a full lane; capacity comes from getDelay, and 0 means no limit.
     */
    public static boolean canEnterLane(TrackBlock car, Target currentLane, Lane newLane) {
        Target newLaneOwner = newLane.getOwner();
        CarList cars = newLaneOwner.getBlock();
        int carIndex = cars.indexOfCar(car);
        if (carIndex >= 0 && (newLaneOwner != currentLane || cars.get(carIndex).isReserved())) {
            return false;
        }
        int carCount = cars.size();
        int maxCapacity = newLaneOwner.getDelay();
        if (carCount != 0 && cars.getDirection() != newLane.getDirection()) return false;
        if (maxCapacity != 0 && carCount >= maxCapacity) return false;
        return true;
    }

    /**
     * True as soon as one connection's track state differs from its target; an empty list gives
     * false.
     */
    public static boolean anyChanged(ImmutableList2<LayoutConnection> cbs) {
        for (LayoutConnection cb : cbs) {
            if (cb.getTrack().getState() != cb.getTarget()) return true;
        }
        return false;
    }

    /**
     * A negative value counts back from otherValue, so -3 with 10 gives 7; zero stays zero.
     */
    public static float orIfNegative(float value, float otherValue) {
        if (value < 0.0f) return otherValue + value;
        return value;
    }

    /**
     * Any side other than PREV and NEXT gives the default side info.
     */
    public static LaneSideInfo getNeighbour(Target lane, GroupSide side) {
        switch (side) {
            case PREV:
                return lane.getPrevious();
            case NEXT:
                return lane.getNext();
            default:
                return LaneSideInfo.DEFAULT;
        }
    }

    /**
     * Sums the lengths of the cars other than the one being checked. If nothing is counted, the
     * car fits. Otherwise the lane needs the counted length plus 30 percent, plus the new car:
     * cars of 10 and 20 with a new car of 5 need 30*1.3+5 = 44.
     */
    public static boolean fitsWithin(Target lane, TrackBlock carToCheck) {
        CarList cars = lane.getBlock();
        int size = cars.size();
        if (size == 0) return true;
        float totalLength = 0.0f;
        Iterator<CarPosition> iter = cars.getItems().iterator();
        while (iter.hasNext()) {
            CarPosition carPos = iter.next();
            Segment2 car = carPos.getCar();
            if (car != carToCheck) {
                totalLength += car.getLength();
            } else if (carPos.isReserved()) {
                // only the cars after a reserved own position count
                totalLength = 0.0f;
            }
        }
        if (totalLength == 0.0f) return true;
        float newCarLength = carToCheck.getLength();
        float requiredSpace = totalLength * 1.3f + newCarLength;
        return lane.getLength() >= requiredSpace;
    }

    public static boolean isBlockedOn(TrackBlock car, Target blockOwner, Lane lane) {
        Target owner = lane.getOwner();
        return owner.addListener(new OwnerFilter(car, blockOwner, lane));
    }

    /**
     * PREV gives the requested aspect and NEXT the current aspect; any other side gives an unknown
     * stop aspect.
     */
    public static Aspect getNeighbourEdge(Target lane, GroupSide side) {
        switch (side) {
            case PREV:
                return lane.getRequested();
            case NEXT:
                return lane.getAspect();
            default:
                return Aspect.stopUnknown();
        }
    }

    /**
     * The exclude filter for the block is added first, then the remover rule for the same block is
     * checked once.
     */
    public static void attachBlock(Target item, TrackBlock block) {
        item.addListener(new ExcludeFilter(block));
        item.checkRuleOnce(new ItemRemover(block));
    }
}
