/*
 * Implements a block signal that watches the signals and nodes on its next and previous sides. It
 * mirrors aspect changes onto those neighbour signals and drives cars through entry, release,
 * removal and timed departure. Side-info and feedback property changes are handled in
 * firePropertyChanged before the base class sees them; they rewire node listener handles and
 * signal sets. Per-side state lives in atomic references: the last aspect per side, the open
 * listener handle per side, and at most one scheduled clear task. dispose resets the car registry,
 * clears the adapters and closes both handles before the base dispose.
 */
package accessory;

import app.flow.path.RouteListener;
import app.flow.path.RouteState;
import app.flow.path.TripProvider;
import app.railway.control.Aspect;
import app.railway.control.Aspect2;
import app.railway.control.Cancelable;
import app.railway.control.CarTarget;
import app.railway.control.Combiner;
import app.railway.control.Controller;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.LaneSideInfo;
import app.railway.control.Occupancy;
import app.railway.control.PendingAction;
import app.railway.control.GeneralAspect;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtil;
import app.railway.control.Scheduler;
import app.railway.control.SegmentProperty;
import app.railway.control.Signal3;
import app.railway.control.SpanSet;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.TrackRoute;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import app.railway.control.WaitingChance;
import c.a.m.e.node.Lifecycle;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeListener;
import app.util.Sets;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SignalBlock extends AbstractSignal implements NodeListener {

	private static final Logger	logger = Logger.getLogger(SignalBlock.class.getName());

	
	
	/**
	 * Holds the last aspect recorded for each side. Both start as RESTRICTED, and
	 * applyManualSignal compares against them to skip repeats.
	 */
	private final AtomicReference<Aspect2>		nextState = new AtomicReference<Aspect2>(GeneralAspect.RESTRICTED);
	private final AtomicReference<Aspect2>		prevState = new AtomicReference<Aspect2>(GeneralAspect.RESTRICTED);
	
	/**
	 * Holds the open node listener for each side. Replacing one closes the previous handle before
	 * the new one is opened.
	 */
	private final AtomicReference<Lifecycle>	nextHandle = new AtomicReference<Lifecycle>(null);
	private final AtomicReference<Lifecycle>	prevHandle = new AtomicReference<Lifecycle>(null);
	/**
	 * Holds at most one scheduled ClearTask; setPendingTask cancels whichever task it displaces.
	 */
	private final AtomicReference<Cancelable>	pendingTask = new AtomicReference<>();
	
	/**
	 * Each adapter wraps a callback that points back to this block. disposeComponents clears all
	 * three.
	 */
	private final AccessoryEventAdapter	feedbackHandler = new AccessoryEventAdapter(new SignalBlockCarListener(this));
	private final BlockEventAdapter	signalChecker = new BlockEventAdapter(new EventForwarder(this));
	private final CarUpdater	laneAllocator = new CarUpdater(new CarEventForwarder(this));
	
	private final ListenerSet.ChangeCollector<TrackBlock>	carListener = new CarListAdapter(this);
	
	private final LaneTrafficController	carRegistry = new LaneTrafficController(this);
	

	/**
	 * Creates a new instance.
	 * 
	 * @param id the ID of the signal
	 * @param name the name of the signal
	 */
	public SignalBlock(String id, String name) {
		super(id, name);
	}

	
	/**
	 * If the two infos point at different nodes, the listener for dir moves to checkInfo's node.
	 * Signals from variableInfo form the old set, while checkInfo's signals plus the opposite
	 * side's neighbour form the new set. A reported change reapplies the neighbour signal state
	 * for dir. The set sizes are only capacity hints.
	 */
	private void updateSideInfo(LaneSideInfo variableInfo, LaneSideInfo checkInfo, GroupSide dir) {

		LaneSideInfo sideInfo = RouteUtil.getNeighbour(this, dir.opposite());
		
		if (variableInfo.getNode() != checkInfo.getNode())
			replaceHandle(variableInfo.getNode(), checkInfo.getNode(), dir);

		Set<Signal3> old = Sets.newHashSet(2);
		Set<Signal3> nw = Sets.newHashSet(3);

		variableInfo.collectInto(old);
		
		checkInfo.collectInto(nw);
		sideInfo.collectInto(nw);
		
		if (signalChecker.updateSets(old, nw, null)) {
			
			if (logger.isLoggable(Level.FINER))
				logger.finer("Signals changed for block " + getName());

			releaseSide(dir); 
		}
	}

	/**
	 * Any side that is not next, including NONE, records into prevState. No neighbour signal means
	 * nothing is applied.
	 */
	private void applySignal(LaneSideInfo sideInfo, Aspect othState, GroupSide side) {
		
		Signal3 signal = sideInfo.getNeighbour();
		AtomicReference<Aspect2> state = side.isNext() ? nextState : prevState; 
		
		if (signal != null)
			applySignalState(signal, othState, state);
	}

	private void routeFeedback(FeedbackSet oldState, FeedbackSet newState) {
		Set<RollingStock> stocks = Sets.newHashSet();
		newState.addAllTo(stocks);
		feedbackHandler.updateSet(stocks, null);   
	}

	/**
	 * The signal chooses its own aspect from othState. If it already shows that aspect, neither
	 * the reference nor the signal changes. A null reference skips recording but still applies.
	 */
	private void applySignalState(Signal3 signal, Aspect othState, AtomicReference<Aspect2> state) {
		Aspect2 next = othState.selectAspect(signal);
		if (signal.getState() == next)
			return;
		
		if (state != null)
			state.set(next);
		
		signal.applyState(next);
	}
	
	private void replaceHandle(AtomicReference<Lifecycle> ref, Lifecycle val) {
		
		Lifecycle prevHandle = ref.getAndSet(val);
		
		if (prevHandle != null)
			prevHandle.close();
		
		if (val != null)
			val.open();
    }
	
	/**
	 * The listener is created before the side is checked. For a side that is neither next nor
	 * previous, no handle is replaced.
	 */
	private void replaceHandle(Node prevNode, Node nextNode, GroupSide side) {
		
		Lifecycle f = nextNode != null ? nextNode.createListener(this) : null;
		AtomicReference<Lifecycle> ref; 
		
		if (side.isNext()) 
			ref = nextHandle;
		
		else if (side.isPrevious())
			ref = prevHandle;
		
		else
			return;
		
		replaceHandle(ref, f);
	}
	
	/**
	 * getAndSet records the signal's current aspect. For example, if prevState already holds that
	 * same aspect, the method returns early and applyAspect is not called.
	 */
	private final void applyManualSignal(Signal3 sig, GroupSide dir) {

		if (sig == null)
			return;
		
		Aspect2 newState = sig.getState();
		
		AtomicReference<Aspect2> ref = dir.isNext() ? nextState : prevState;
		Aspect2 oldState = ref.getAndSet(newState);
		if (oldState == newState)
			return;
		
		Aspect currentState = newState.getAspect();
		if (logger.isLoggable(Level.FINE))
			logger.fine("Block signal state of '" + getName() + "' changed to '" + currentState + "', because of a manual action signal change in " + sig.getName());

		applyAspect(currentState, dir);
	}

	private boolean isSideSignal(LaneSideInfo sideInfo, Signal3 sig) {
		return sig == sideInfo.getNeighbour();
	}

	private void releaseHandles() {
		replaceHandle(prevHandle, null);
		replaceHandle(nextHandle, null);
	}

	private void disposeComponents() {
		feedbackHandler.clearListeners();
		signalChecker.clearListeners();
		laneAllocator.clearListeners();
		releaseHandles();
	}

	
	/**
	 * The next side is tested first, so a signal that is the neighbour on both sides reports NEXT.
	 * An unrelated signal reports NONE.
	 */
	final GroupSide getDirection(Signal3 signal) {
		
		GroupSide side = GroupSide.NONE;
		    
		if (isSideSignal(getNext(), signal))
			side = GroupSide.NEXT;
	
		else if (isSideSignal(getPrevious(), signal))
			side = GroupSide.PREV;
	
		return side;
	}
	
	/**
	 * Only a car whose group is a CarTarget marked ignored is queued for entry.
	 */
	final void onCarStateChanged(RollingStock car, Occupancy prev) {
		Occupancy newState = car.getGroup();
		if (!(newState instanceof CarTarget))
			return;
		
		CarTarget newRes = (CarTarget) newState;
		if (!newRes.isIgnored())
			return;
		
		carRegistry.queueEntry(car, newRes.getCar());
	}
	
	/**
	 * Off values are dropped, and only on values request entry.
	 */
	final void onCarRequest(RollingStock car, TimedValue value) {
		
		if (!value.isOn()) 
			return;
		
		carRegistry.requestEnter(car);
	}
	
	/**
	 * Adapters and the registry are updated first. Routes of cars that lost their properties are
	 * then released, and occupancy is recomputed last.
	 */
	@Override
	protected void onAspectChanged(CarList oldCars, CarList newCars) {
		
		laneAllocator.updateBoth(oldCars, newCars, carListener);
		carRegistry.onVehiclesChanged(newCars);
		
		releaseOldRoutes(oldCars, newCars);
		RouteUtil.updateOccupancy(this, newCars);
	}
	
	/**
	 * Routes are cleared on the previous side and set on the next side, in both cases without the
	 * signal that changed.
	 */
	void onSignalChanged(Controller src) {
		if (!(src instanceof Signal3))
			return;
		
		Signal3 signal = (Signal3) src;
		clearRoute(getPrevious().withoutNeighbour(signal));
		setRoute(getNext().withoutNeighbour(signal));
	}

	@Override
	public void onAdded(Node src) {
	}

	/**
	 * Passing null cancels and forgets the current task. The cancel call is made with true, so a
	 * run that is already in progress may be interrupted.
	 */
	final void setPendingTask(Cancelable t) {
		Cancelable prevTask = pendingTask.getAndSet(t);
		if (prevTask != null)
			prevTask.cancel(true);
	}

	/**
	 * A car whose signal target is not this block reserves the range up to it and is attached
	 * there when the target exists. A car whose block is ACTIVE then has its departure scheduled.
	 */
	final void onCarEnter(TrackBlock car) {
		
		Target laneId = car.getSignal();
	    if (laneId != this) {
	      car.reserveRange(this, laneId);    
	      if (laneId != null)
	        RouteUtil.attachBlock(laneId, car);
	    }
	
	    if (car.getBlock() == RouteState.ACTIVE)
	    	scheduleDeparture(car);
	}

	/**
	 * Local handling runs before the base notification.
	 */
	@Override
	protected void firePropertyChanged(SegmentProperty name, Object value) {
		
		switch (name) {
		
		case FEEDBACKS: 
			routeFeedback((FeedbackSet) value, getPathState());
			break;
			
		case PREV_SIDE_INFO: 
			updateSideInfo((LaneSideInfo) value, getPrevious(), GroupSide.PREV);
			break;
			
		case NEXT_SIDE_INFO: 
			updateSideInfo((LaneSideInfo) value, getNext(), GroupSide.NEXT);
			break;
			
		default:
			break;
		}

		super.firePropertyChanged(name, value);
	}

	/**
	 * Only an aspect the base accepts is pushed to the neighbour signal on that side.
	 */
	@Override
	public boolean setAspect(Aspect aspect, GroupSide dir) {
		boolean result = super.setAspect(aspect, dir);
		if (result) {
			applySignal(RouteUtil.getNeighbour(this, dir), aspect, dir);
		}

		return result;
	}

	/**
	 * With no route listener, each pending action is queried directly instead of being handed
	 * over.
	 */
	final void notifyCars(TrackRoute names) {
		if (names.isEmpty())
			return;
		
		RouteListener routes = getRouteListener();
		if (routes != null)
			routes.onAdded(names);
			
		else for (PendingAction name  : names) 
			name.isActive();
	}

	@Override
	public void onRemoved(Node src) {
	}

	/**
	 * BOTH reapplies both sides, next first. NONE does nothing.
	 */
	void releaseSide(GroupSide side) {
	
		if (side.isNext() || side.isBoth())
			applyManualSignal(getNext().getNeighbour(), GroupSide.NEXT);
	
		if (side.isPrevious() || side.isBoth())
			applyManualSignal(getPrevious().getNeighbour(), GroupSide.PREV);
	}

	/**
	 * A car is released only if it had properties before and now is either gone or has none. For
	 * example, a car present in both lists with properties on both sides is skipped.
	 */
	final void releaseOldRoutes(CarList oldCars, CarList newCars) {
		
		for (CarPosition prev : oldCars.getItems()) {
			if (!prev.hasProperties())
				continue;
			
			CarPosition next = newCars.findItem(prev.getCar());
			if (next != null && next.hasProperties())
				continue;
			
			TrackRoute names = prev.getProperties();
			notifyCars(names);
		}
	}
	
	final void onManualSignal(Signal3 signal) {
		
		GroupSide d = getDirection(signal);
		if (d.isSet())
			applyManualSignal(signal, d);
	}

	final void releaseCar(TrackBlock car) {
		
		carRegistry.clearRoute(car);
		RouteUtil.attachBlock(this, car);
	}

	/**
	 * Turn lights are switched off and the route is cleared before the rule check. The log line
	 * appears only when reserveRange returns true.
	 */
	final void removeCar(TrackBlock car) {
		
		SignalUtils2.setTurnLights(car, TurnDirection.NONE);
		carRegistry.clearRoute(car);
		
		checkRuleOnce(new CarChangeFilter(this, car));
		
		if (car.reserveRange(null, this) == false)
			return;
		
		if (logger.isLoggable(Level.FINE))
			logger.fine("Clear lane for car " + car.getName());
	}

	/**
	 * A car without a route is released to its trip provider or, if it has none, started directly.
	 * A routed car instead gets the clear timer.
	 */
	final void dispatchCar(TrackBlock car) {
		
		if (!car.getBlock().hasRoute()) {
			
			TripProvider trip = car.getTripProvider();
			if (trip != null)
				trip.release(this);
			
			else
				car.start();
			
			return;
		}
		
		startTimer(car);
	}
	
	@Override
	public void dispose() {
		carRegistry.reset();
		disposeComponents();
		super.dispose();
	}
	
	/**
	 * The sample is in seconds and is rounded to milliseconds. For example, 2.5 gives 2500. A
	 * sample of 0.0004 rounds to 0, so nothing is scheduled.
	 */
	final void scheduleDeparture(TrackBlock car) {
		
		TripProvider trip = car.getTripProvider();
		WaitingChance times = trip != null ? trip.createTimes(this) : getLampState();
		if (times.isEnabled() == false)
			return;
		
		float d = times.nextSample();
		
		int delay = Math.round(d * 1000);
		if (delay <= 0)
			return;
		
		checkRuleOnce(new EventAppender(this, delay, car));
	}

	final void attachCar(RollingStock car) {
		
		setPath(getPathState().without(car));
		
		addListener(new PathFilter(this, car));
	}
	
	/**
	 * Nothing starts if a task is already pending, if the car has no safety entry, or if no
	 * scheduler exists. The task runs every 1000 ms after an initial 1000 ms, which matches the
	 * ClearTask step.
	 */
	final void startTimer(TrackBlock car) {

		if (pendingTask.get() != null)
			return;
		if (getSafety().findByKey(car) == null)
			return;
		
		Scheduler scheduler = getScheduler();
		if (scheduler == null)
			return;

		ClearTask task = new ClearTask(this, 1000);		
		Cancelable fTask = scheduler.scheduleAtFixedRate(task, 1000, 1000);
		setPendingTask(fTask);
	}

	final LaneTrafficController self() {
		return carRegistry;
	}
	
	
	/**
	 * Advances the spans by the timeout on every run and drops the pending
	 * task once no span is left.
	 */
	static final class ClearTask implements Combiner<Target, SpanSet>, Runnable {
		
		private final SignalBlock	block;
		private final int	timeout;
		
		
		public ClearTask(SignalBlock block, int timeout) {
			this.block = block;
			this.timeout = timeout;
		}
		
		/**
		 * Each tick shortens the spans by one step. When the spans become empty, this task cancels
		 * itself through setPendingTask.
		 */
		@Override
		public SpanSet combine(Target prev, SpanSet prevSpans) {
			
			SpanSet nextSpans = prevSpans.advance(timeout);
			if (nextSpans.isEmpty())
				block.setPendingTask(null);
			
			return nextSpans;
		}
		
		/**
		 * Each scheduled run submits this task as the combiner for a single rule check.
		 */
		@Override
		public void run() {
			block.checkRuleOnce(this);
		}
	}
}
