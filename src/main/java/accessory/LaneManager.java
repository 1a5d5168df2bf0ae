/*
 * Keeps one way per car of a lane in a map guarded by this object's monitor. computePath searches
 * a car's way through its trip, drops the previous way and at once calls reserveRoute.
 * reserveRoute checks the next lane, sets the accessories through the lane's route listener and
 * stores a locked copy. assignTurnout, free and releaseAll end a way's life. Map access happens in
 * short synchronized blocks, while listener calls and release run outside the monitor.
 */
package accessory;

import app.flow.path.RouteListener;
import app.flow.path.TripProvider;

import app.railway.control.PendingAction;
import app.railway.control.RouteUtil;
import app.railway.control.Target;
import app.railway.control.TrackBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ways of the cars of one lane into their next lanes (LaneTrafficController's routes): finds a
 * car's way through its trip, reserves the accessories of the way, hands the reserved way to the
 * next lane and frees it again.
 */
final class LaneManager {

	/**
	 * The lane whose cars are managed; it supplies the block, the route listener and the entry
	 * checks.
	 */
	private final SignalBlock lane;
	/** The way of each car of the lane; guarded by this monitor. */
	private final Map<TrackBlock, Lane> paths = new HashMap<>();

	LaneManager(SignalBlock lane) {
		this.lane = lane;
	}

	/**
	 * @return the way found for the car, or null when none was searched yet
	 */
	synchronized Lane get(TrackBlock car) {
		return paths.get(car);
	}

	/**
	 * Searches the car's way out of the given lane through its trip (Lane.EMPTY without a trip or
	 * way) and tries to reserve it at once.
	 */
	Lane computePath(TrackBlock car, Target from) {
		TripProvider trip = car.getTripProvider();
		// A car without a trip provider, or whose provider finds nothing, gets EMPTY, so get no
		// longer returns null for it.
		Lane path = trip != null ? trip.createRoute(from) : null;
		if (path == null) {
			path = Lane.EMPTY;
		}
		Lane previous;
		synchronized (this) {
			// put returns the earlier way, which is released outside the monitor.
			previous = paths.put(car, path);
		}
		release(car, previous);
		// The result is ignored; get shows whether a locked copy was stored.
		reserveRoute(car, lane.getBlock());
		Lane result = get(car);
		// Re-reads the map so the caller sees the locked copy; if free ran meanwhile the map holds
		// null and the searched path is returned.
		return result != null ? result : path;
	}

	/**
	 * Reserves the accessories of the car's way, provided the next lane can take the car (direction,
	 * capacity and space as RouteUtil checks them). The car's entries in cars are not changed.
	 *
	 * @return true when the way is reserved now
	 */
	boolean reserveRoute(TrackBlock car, CarList cars) {
		Lane path = get(car);
		// Stops for an unsearched car (null), EMPTY, or an already locked way.
		if (path == null || !path.isRetryable()) {
			return false;
		}
		Target next = path.getOwner();
		if (!RouteUtil.canEnterLane(car, lane, path) || !RouteUtil.fitsWithin(next, car)) {
			return false;
		}
		// A virtual way has no accessories and skips straight to being stored as locked.
		if (!path.getItems().isEmpty()) {
			// as a track route: the items must be accepted first and then set
			RouteListener routes = lane.getRouteListener();
			if (routes == null || !routes.tryRemove(path.getItems()) || !routes.tryAdd(path.getItems())) {
				return false;
			}
		}
		synchronized (this) {
			// Identity check against a concurrent computePath or free; the accessories just set
			// belong to no stored way, so a locked copy is passed to release.
			if (paths.get(car) != path) {
				// the way was replaced or freed meanwhile
				release(car, path.locked());
				return false;
			}
			// A new locked instance, so later calls see isRetryable false.
			paths.put(car, path.locked());
		}
		return true;
	}

	/**
	 * Whether the car may follow the car ahead: both take the same way into the same lane.
	 */
	boolean canFollow(TrackBlock car, TrackBlock ahead) {
		if (ahead == null) {
			return false;
		}
		Lane own = get(car);
		Lane other = get(ahead);
		// Owners are compared by identity and items by contentEquals, so two separately searched
		// ways over the same accessories match; EMPTY never qualifies.
		return own != null && other != null && !own.isEmpty() && own.getOwner() == other.getOwner()
				&& own.getDirection() == other.getDirection() && own.getItems().contentEquals(other.getItems());
	}

	/**
	 * The car has passed the release point of its reserved way: the next lane gets the car's
	 * reserved entry, which carries the accessories of the way until the car has entered it
	 * (SignalBlock.releaseOldRoutes frees them then).
	 */
	void assignTurnout(TrackBlock car) {
		Lane path = get(car);
		// Only a reserved way is handed on; missing or unreserved ways are left alone.
		if (path != null && path.isLocked()) {
			RouteUtil.isBlockedOn(car, lane, path);
		}
	}

	/**
	 * Forgets the car's way; a reservation not yet handed to the next lane is freed.
	 */
	void free(TrackBlock car) {
		Lane path;
		synchronized (this) {
			// Removed under the monitor, released outside it.
			path = paths.remove(car);
		}
		release(car, path);
	}

	/** Forgets all ways (the lane is empty or disposed). */
	void releaseAll() {
		List<Map.Entry<TrackBlock, Lane>> all;
		synchronized (this) {
			// Snapshot then clear under the lock, so the releases below work on copies outside the
			// monitor.
			all = new ArrayList<>(paths.entrySet());
			paths.clear();
		}
		for (Map.Entry<TrackBlock, Lane> e : all) {
			release(e.getKey(), e.getValue());
		}
	}

	private void release(TrackBlock car, Lane path) {
		// Nothing to give back for null, unreserved or virtual ways.
		if (path == null || !path.isLocked() || path.getItems().isEmpty()) {
			return;
		}
		// handed over: the next lane's entry holds the items and frees them
		if (path.getOwner().getBlock().indexOfCar(car) >= 0) {
			return;
		}
		// Otherwise the accessories go back through the lane's route listener, or action by action
		// when the lane has none.
		RouteListener routes = lane.getRouteListener();
		if (routes != null) {
			routes.onAdded(path.getItems());
		} else {
			for (PendingAction action : path.getItems()) {
				action.isActive();
			}
		}
	}
}
