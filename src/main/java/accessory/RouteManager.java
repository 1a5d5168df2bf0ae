/*
 * Calls for a train look up or create its TrainRouteController through HandlerAdapter2. All
 * controllers share the one scheduled executor created here. Their state and message callbacks
 * come back to this object as a DataListener and are fanned out to the attached listeners. The
 * enabled flag gates only startRoute; finishRoute and stopRoute still reach existing controllers.
 * shutdown cancels every controller before stopping the executor.
 */
package accessory;

import app.flow.path.RouteFinder2;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.flow.path.TrainRouteController;
import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.LayoutController;
import app.railway.control.Segment;
import app.railway.control.TrainTarget;
import app.railway.control.Vehicle;
import app.util.ImmutableList2;
import app.station.listeners.DataListener;
import app.util.SynchronizedList;

/**
 * Automatic train control of the server: one TrainRouteController per train, created on first use
 * through HandlerAdapter2 and run on this manager's own scheduler. Route messages and states of
 * the controllers are passed on to the attached listeners (TrainManager). While disabled (no
 * routes in the licence, or switched off) no route is started.
 */
public final class RouteManager implements DataListener<Segment> {

	private final LayoutController context;
	private final ScheduledExecutor session;
	private final HandlerAdapter2 controllers;
	/**
	 * Notifications iterate a snapshot, so attaching or detaching during a notification does not
	 * disturb the loop.
	 */
	private final SynchronizedList<DataListener> listeners = SynchronizedList.empty();
	/**
	 * The flag is volatile, so a switch-off on one thread is seen by startRoute callers on other
	 * threads without locking.
	 */
	private volatile boolean enabled = true;

	public RouteManager(LayoutController context) {
		this.context = context;
		this.session = ScheduledExecutor.create("Route manager");
		this.controllers = new HandlerAdapter2(this);
	}

	/** Creates the controller of a train; called by HandlerAdapter2 on a cache miss. */
	TrainRouteController createController(Segment train) {
		return new TrainRouteController(session, context, train, this);
	}

	public void attach(DataListener listener) {
		listeners.add(listener);
	}

	public void detach(DataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts the train on the route; ignored while automatic routes are off.
	 */
	public void startRoute(Segment train, Vehicle route, boolean init) {
		if (enabled) {
			// getOrCreate builds the controller on first use, so a train's first startRoute also
			// creates it.
			controllers.getOrCreate(train).startRoute(route, init);
		}
	}

	/**
	 * Reserves a path for the train from block from (its position there) to block to, for a
	 * shunting move when shunt is set.
	 */
	public void routeTo(Segment train, Block from, Block to, boolean shunt) {
		TrainTarget target = from.getState().getTrainOnBlock(train);
		// A train not found in the from block may leave it from either side (BOTH).
		GroupSide side = target != null ? target.getLocation() : GroupSide.BOTH;
		ImmutableList2<DirectedElement> path = RouteFinder2.route(new DirectedElement(from, side),
				new DirectedElement(to, GroupSide.BOTH), train, shunt);
		// An empty path means no route was found, and nothing is reserved.
		if (!path.isEmpty()) {
			context.getRoutes2().reserveChecked(train, from, path, shunt);
		}
	}

	/** The train finishes its route at the next station. */
	public void finishRoute(Segment train) {
		// get does not create a controller, so a train without one has nothing to finish and the
		// call does nothing.
		TrainRouteController c = controllers.get(train);
		if (c != null) {
			c.finishRoute();
		}
	}

	/** The train's route is cancelled. */
	public void stopRoute(Segment train) {
		TrainRouteController c = controllers.get(train);
		if (c != null) {
			c.cancelRoute();
		}
	}

	/** A train was removed or replaced: its controller is cancelled and dropped. */
	public void updateTrain(Segment train) {
		// The controller is removed rather than just fetched, so a later call for the same train
		// builds a fresh one.
		TrainRouteController c = controllers.remove(train);
		if (c != null) {
			c.cancelRoute();
		}
	}

	/** All trains were replaced: every controller is cancelled and dropped. */
	public void updateAll() {
		// drain empties the cache and returns the controllers, and each one is cancelled after it
		// is removed.
		for (TrainRouteController c : controllers.drain()) {
			c.cancelRoute();
		}
	}

	/** Switches automatic routes on or off; off cancels the running ones. */
	public void setEnabled(boolean value) {
		enabled = value;
		// Only switching off has a side effect; switching on just lets later startRoute calls
		// through.
		if (!value) {
			updateAll();
		}
	}

	public void shutdown() {
		// Routes are cancelled while the executor is still running, and only then is the executor
		// shut down.
		updateAll();
		session.shutdown();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStateChanged(Segment train, RouteState state) {
		for (DataListener l : listeners.snapshot()) {
			l.onStateChanged(train, state);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(Segment train, RouteMessage message) {
		for (DataListener l : listeners.snapshot()) {
			l.onMessage(train, message);
		}
	}
}
