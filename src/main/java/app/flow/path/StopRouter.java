/*
 * Chooses a vehicle's next route from its stop information, as a BlockMode driven by a
 * TrainRouteController. At construction it captures the vehicle's stops, type, direction change
 * and options, and registers a PathChangeListener until markStarted removes it. nextRoute narrows
 * the routes built from the stop info according to the last pending route and counts down repeat
 * rounds. RouteChooser then picks the link, and its routes become pending for the next call.
 * pending is assigned only by nextRoute and findReverseNode, and nextRoute reads it first.
 */
package app.flow.path;

import app.railway.control.DirectionChange;
import app.railway.control.RouteOption;
import app.railway.control.RouteType2;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainRoute2;
import app.railway.control.Vehicle;
import app.station.listeners.VehicleListener;
import app.util.ImmutableList2;

public final class StopRouter extends BlockMode {

    private ImmutableList2<Route> pending;
    private final Vehicle source;
    private final TrainRoute2 stopInfo;
    private final RouteType2 routeType;
    private final DirectionChange options;
    private final boolean useTypePermissions;
    /**
     * Rounds left from the vehicle's repeat count; 1 marks the last round and update() forces it.
     */
    private int remaining;
    private final VehicleListener listener;

    protected StopRouter(TrainRouteController callback, Vehicle vehicle) {
        super(callback);
        this.source = vehicle;
        this.stopInfo = vehicle.getItems();
        this.routeType = vehicle.getType();
        this.options = vehicle.getDirectionChange();
        this.useTypePermissions = vehicle.getOptions()
                .contains(RouteOption.USE_TYPE_PERMISSIONS);
        remaining = vehicle.getRepeatCount();
        listener = new PathChangeListener(this, callback);
        source.addListener(listener);
    }

    /**
     * Example with remaining 3: the calls return true, true, then false as remaining goes 3, 2, 1.
     * At 1 it finishes the route if the position's block is finishing. Values below 1 stay
     * unchanged and return true.
     */
    private synchronized boolean consumeRound(Segment position) {
        if (remaining == 1) {
            if (position.getBlock().isFinishing()) {
                controller.finishRoute();
            }
            return false;
        }
        if (remaining > 1) {
            remaining--;
        }
        return true;
    }

    private synchronized PathNode nextRoute(Segment position) {
        if (pending.isEmpty()) {
            return null;
        }
        Route lastPoint = pending.last();
        RouteMarker lastLabel = lastPoint.getBlock();
        ImmutableList2<Route> conns = RoutePathUtil
                .buildRoutes(stopInfo);
        // After a finish route, another round continues with the routes before the last point.
        // With no round left, it takes the routes from that point and reloads the repeat count.
        if (lastLabel.isFinish()) {
            if (consumeRound(position)) {
                conns = RoutePathUtil.routesBefore(conns, lastPoint);
            } else {
                conns = RoutePathUtil.routesFrom(conns, lastPoint);
                remaining = source.getRepeatCount();
            }
        } else {
            ImmutableList2<Route> r2 = RoutePathUtil
                    .routesFrom(conns, lastPoint);
            // consumeRound runs only when no routes follow the last point. In that case the empty
            // list is kept only with a default mode; otherwise all routes remain and the cycle
            // starts over.
            if (r2.isEmpty() && consumeRound(position)) {
                if (stopInfo.hasDefaultMode()) {
                    conns = r2;
                }
            } else {
                conns = r2;
            }
        }
        if (conns.isEmpty()) {
            return null;
        }
        RouteChooser computer = new RouteChooser(conns, position,
                routeType, options, useTypePermissions);
        RouteChooser.RouteScore scores = computer.choose(
                RouteUtils.getMovementPoint(position, false));
        this.pending = scores.getRoutes();
        // Flags the position with a warning keyed by the message name.
        if (scores.isEmpty3()) {
            position.setRoute(RouteMessage.of(
                    RouteMessage.Severity.WARNING,
                    "route.stop.train.other"));
        }
        return scores.getLink();
    }

    @Override
    public PathNode findNode(Segment position) {
        return nextRoute(position);
    }

    @Override
    public void markStarted() {
        source.removeListener(listener);
        super.markStarted();
    }

    @Override
    public PathNode findReverseNode(Segment position) {
        ImmutableList2<Route> conns = RoutePathUtil
                .buildRoutes(stopInfo);
        RouteChooser computer = new RouteChooser(conns, position,
                routeType, options, useTypePermissions);
        RouteChooser.RouteScore scores = computer.choose(
                RouteUtils.getMovementPoint(position, true));
        synchronized (this) {
            this.pending = scores.getRoutes();
        }
        return scores.getLink();
    }

    @Override
    public synchronized void update() {
        remaining = 1;
    }

    @Override
    public DirectionChange getRecordMode() {
        return options;
    }

    @Override
    public int getDelay() {
        return source.getReservationCount();
    }

    @Override
    public int getWeight() {
        return source.getReservedStartCount();
    }

    @Override
    public RouteType2 getPolicy() {
        return source.getType();
    }

    @Override
    public boolean isAlwaysSetAccessory() {
        // True when the base mode or the vehicle's SET_ALWAYS option asks for it.
        return super.isAlwaysSetAccessory() || source.getOptions()
                .contains(RouteOption.SET_ALWAYS);
    }

}
