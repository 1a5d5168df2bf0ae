/*
 * Turns events into block state. It listens to the block's feedbacks, trains, booster, station and
 * the node graph at both ends. From these events it changes its train sequence, the trains' block
 * reservations, its signal aspects and the trains' speeds. Most sequence changes are submitted as
 * handler objects to isFlagged or applyOccupancy. onStateChanged then runs the follow-up in a
 * fixed order. ItemManager must call prepare before apply, and detach on removal;
 * firePropertyChanged rebinds the matching listener before the event goes out.
 */
package accessory;

import app.flow.path.RouteListener;
import app.railway.control.AbstractHandler;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.BlockReservation;
import app.railway.control.BlockSideInfo;
import app.railway.control.ElementAttribute;
import app.railway.control.DirectedElement;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.Hub;
import app.railway.control.LayoutController;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.PendingAction;
import app.railway.control.Occupancy2;
import app.railway.control.RouteUtils;
import app.railway.control.Scheduler;
import app.railway.control.TrainSpeeds;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.Train;
import app.util.DequeList;
import app.util.Sets;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Lifecycle;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's (and stand-alone layout's) block, created by ItemManager. On top of BaseTrack it
 * follows its occupancy feedbacks: a reporting feedback marks a free block occupied by an unknown
 * train (ZOMBIE), and the last feedback going off frees a block that holds only such an unknown
 * occupant. It keeps a TrainState per train in the block and carries out the attachment requests
 * (remove track route items, split, join) on its train sequence.
 */
public final class ItemRegistry extends BaseTrack implements NodeListener {

	/** Listens to each rolling stock of the block's feedback set. */
	private final AccessoryEventAdapter feedbacks = new AccessoryEventAdapter(new BlockEventAdapter2(this));

	/** Run state of the trains in this block. */
	private final TrainStateRegistry states = new TrainStateRegistry();

	/** The trains in this block, each followed by the block's train listener. */
	private final SegmentDispatcher trains = new SegmentDispatcher(new BlockListenerAdapter(this));

	/** The block follows its booster's state (StateForwarder) and its station (TrainForwarder). */
	private final AtomicReference<Block2> booster = new AtomicReference<>();
	/**
	 * Current station, swapped atomically by bindStation so the old and new bindings can be
	 * compared.
	 */
	private final AtomicReference<Train> station = new AtomicReference<>();
	/**
	 * One forwarder instance per block, so removeListener takes off the same object that
	 * addListener added.
	 */
	private final StateForwarder boosterListener = new StateForwarder(this);
	private final TrainForwarder stationListener = new TrainForwarder(this);

	/** Listeners on the way (node graph) behind each side, for the block's signals. */
	private final AtomicReference<Lifecycle> prevHandle = new AtomicReference<>();
	private final AtomicReference<Lifecycle> nextHandle = new AtomicReference<>();
	/**
	 * Separate from the object's own monitor; only updateSignals takes it.
	 */
	private final Object signalLock = new Object();

	/** Period of the wait timer (DelayedLockTask) of a train waiting in the block. */
	private static final long WAIT_TICK = 1000L;

	public ItemRegistry(String id, String name) {
		super(id, name);
	}

	/**
	 * A change of the feedback set re-binds the feedback listener before the property event.
	 */
	@Override
	protected void firePropertyChanged(ElementAttribute e, Object value) {
		// The rebinding runs before super, so listeners that hear of a new feedback set, side,
		// booster or station find the block already following it.
		if (e == ElementAttribute.FEEDBACKS) {
			bindFeedbacks();
		} else if (e == ElementAttribute.PREV_SIDE_INFO || e == ElementAttribute.NEXT_SIDE_INFO) {
			bindSides();
		} else if (e == ElementAttribute.BOOSTER) {
			bindBooster(getPosition());
		} else if (e == ElementAttribute.STATION) {
			bindStation(getJunction());
		}
		super.firePropertyChanged(e, value);
	}

	private void bindFeedbacks() {
		Set<RollingStock> stocks = Sets.newHashSet();
		FeedbackSet set = getTransition();
		if (set != null) {
			set.addAllTo(stocks);
		}
		// The set is built fresh on each call; a block without a feedback set passes an empty set,
		// which drops all feedback listeners.
		feedbacks.updateSet(stocks, null);
	}

	/**
	 * First pass of ItemManager's refresh: binds the feedbacks of the (new) definition.
	 */
	void prepare() {
		// prepare only binds; readings are taken in apply, so every block is bound before any of
		// them reacts to a feedback state.
		bindFeedbacks();
		bindSides();
		bindBooster(getPosition());
		bindStation(getJunction());
	}

	/**
	 * Second pass of ItemManager's refresh: takes over the current feedback readings.
	 */
	void apply() {
		applyFeedbacks();
	}

	/**
	 * Called when ItemManager removes the block: releases the feedback listeners and the train
	 * states.
	 */
	void detach() {
		// Releases everything prepare and the sides bound; bindBooster and bindStation with null
		// also take this block's forwarders off the old booster and station.
		feedbacks.clearListeners();
		trains.clearListeners();
		states.clearInfos();
		bindBooster(null);
		bindStation(null);
		replaceHandle(prevHandle, null);
		replaceHandle(nextHandle, null);
	}

	/**
	 * The block follows the trains of its sequence; a train that left is forgotten (RemoveForwarder).
	 */
	@Override
	protected void onStateChanged(TrainSequence prev, TrainSequence value) {
		// The steps run in order: trains are re-followed first, reservations are set before old
		// route items are freed, entries are recorded, and signals come last, so that driveTrains,
		// which updateSignals calls, works on the final state.
		trains.updateBoth(prev, value, new RemoveForwarder(this));
		updateReservations(prev, value);
		releaseOldRoutes(prev, value);
		recordEntries(prev, value);
		updateSignals();
	}

	/**
	 * As SignalBlock.releaseOldRoutes does for a lane's cars: the track route items a train's
	 * entry carried (reserved with the block, RouteReserver.reserveItems) are released once the
	 * train is gone from the block or its entry carries none any more.
	 */
	private void releaseOldRoutes(TrainSequence prev, TrainSequence value) {
		for (int i = 0; i < prev.getCount(); i++) {
			TrainTarget old = prev.getTrain(i);
			TrackRoute items = old.getOptions();
			if (items.isEmpty()) {
				continue;
			}
			// Looks the same train up in the new sequence; null means it left the block.
			TrainTarget now = value.getTrainOnBlock(old.getTrain());
			if (now != null && !now.getOptions().isEmpty()) {
				continue;
			}
			// Without a route listener, each item is visited directly.
			RouteListener routes = getRouteListener();
			if (routes != null) {
				routes.onAdded(items);
			} else {
				for (PendingAction item : items) {
					item.isActive();
				}
			}
		}
	}

	/**
	 * Keeps each train's block reservation (Segment.getReservation, which the route controller,
	 * RouteReserver and LocUtil read) in step with the trains in this block: the controlling
	 * block becomes the control block, a reserved one (route/shunt) is added ahead, a releasing one
	 * behind, and a train gone from the block drops it. The request goes through the train's
	 * owner (releaseReservation -> TrackListener2.setBlocks), as the BLOCKS_CHANGED message does.
	 */
	private void updateReservations(TrainSequence prev, TrainSequence value) {
		// Each train now in the block gets this block placed according to its mode: a route, shunt
		// or releasing train whose reservation already contains the block keeps it unchanged,
		// while a control train always gets control moved here.
		for (int i = 0; i < value.getCount(); i++) {
			TrainTarget target = value.getTrain(i);
			Segment train = target.getTrain();
			BlockReservation res = train.getReservation();
			if (target.getMode().isRouteOrShunt()) {
				res = res.contains(this) ? res : res.addReserved(this);
			} else if (target.getMode().isReleasing()) {
				res = res.contains(this) ? res : res.addRelease(this);
			} else {
				res = res.withControl(this);
			}
			// Called even when res is unchanged, so every train in the block issues a request on
			// each sequence change.
			train.releaseReservation(res);
		}
		for (int i = 0; i < prev.getCount(); i++) {
			Segment train = prev.getTrain(i).getTrain();
			// Only trains that are gone from the block lose it; a train still present was handled
			// in the first loop.
			if (!value.containsBlock(train)) {
				train.releaseReservation(train.getReservation().removeBlock(this));
			}
		}
	}

	/*
	 * Events of the trains in the block (BlockListenerAdapter): the block announces itself as changed
	 * to its listeners, as their view of the block shows its trains; a train that is gone is taken
	 * out of the block.
	 */

	/** A train in the block started moving (or was disposed, see BlockListenerAdapter.onEvent). */
	void notifyDispatched(Segment train) {
		self();
		// a train stopped before an occupied block (ConnectionTask) runs on as newly entered
		TrainState state = stateOf(train);
		// The flag is consumed here, so the reset to ENTRY is tied to a single start.
		if (state.consumeResetFlag()) {
			state.setStates(StopMode.ENTRY);
		}
	}

	/** A train in the block changed its direction. */
	void notifyStateChanged(Segment train) {
		self();
	}

	/** The control type of a train in the block changed: an automatic one is driven. */
	void notifyControlTypeChanged(Segment train) {
		self();
		// A train switched to automatic is driven at once, at the speed its current aspect allows,
		// without waiting for a signal change.
		driveTrains();
	}

	/** The length of a train in the block changed. */
	void notifyLengthChanged(TrainSequence sequence) {
		self();
	}

	/** A train in the block stopped: a wait it has here starts counting. */
	void notifyEdited(Segment train) {
		self();
		// its wait timer starts unless the wait cannot count (isSegmentBlocked)
		new ItemUnlockTask(this, train).run();
	}

	/** A train in the block is gone: it is taken out of the block's sequence. */
	void notifyRemoved(Segment train) {
		// No self() call here; notifyEvent handles the removal.
		notifyEvent(train);
	}

	/** The block reservation of a train in the block changed. */
	void notifyChanged(Segment train) {
		self();
	}

	/**
	 * Sets the signals of the given side (or both) to stop; through the owner when there is one.
	 */
	void resetSignals(GroupSide side) {
		// BOTH recurses once per side, so each side goes through the same choice between owner and
		// local.
		if (side == GroupSide.BOTH) {
			resetSignals(GroupSide.PREV);
			resetSignals(GroupSide.NEXT);
			return;
		}
		TrackListener registry = getModel();
		// With an owning registry, the request goes through addElement; a block without one
		// applies the aspect itself with allows.
		if (registry != null) {
			registry.addElement(this, Aspect.stopAll(), side);
		} else {
			allows(Aspect.stopAll(), side);
		}
	}

	/** True while any feedback of the block reports. */
	private boolean anyFeedbackOn() {
		FeedbackSet set = getTransition();
		if (set != null) {
			for (RollingStock s : set) {
				// A stock counts as reporting when isReversed is true, and the first one found
				// ends the search.
				if (s.isReversed()) {
					return true;
				}
			}
		}
		return false;
	}

	private void applyFeedbacks() {
		// Same rule as setFeedbackState, but taken from all readings at once, so it serves both
		// apply and resetFeedback.
		if (anyFeedbackOn()) {
			isFlagged(new SimpleBlockingFilter(this));
		} else {
			isFlagged(new StatusMapper(this));
		}
	}

	/** A train entered over the feedback: a free block becomes occupied. */
	void updateFeedback(RollingStock stock) {
		isFlagged(new BlockingFilter(this));
	}

	/**
	 * A feedback changed: on occupies a free block; off frees an unknown occupant once no
	 * feedback of the block reports any more.
	 */
	void setFeedbackState(RollingStock stock, boolean on) {
		if (on) {
			// The cases are tried in order and the first that applies returns: a reserved route or
			// shunt train enters; a moving train brakes or stops; a free block takes a train from
			// a neighbour; only otherwise is the block marked as occupied by an unknown train.
			TrainTarget reserved = getState().getActiveTrain();
			if (reserved != null && reserved.getMode().isRouteOrShunt()) {
				// The train the block is reserved for enters over the feedback (enter).
				enter(reserved, stock, null);
				return;
			}
			if (reserved != null && reserved.isMoving()) {
				// A feedback under the moving train: it brakes or stops by the feedback's place.
				isFlagged(new DecouplerAction(this, reserved.getTrain(), Double.NaN, stock, reserved));
				return;
			}
			if (getState().isFree() && enterFromNeighbour(stock)) {
				return;
			}
			isFlagged(new SimpleBlockingFilter(this));
		} else if (!anyFeedbackOn()) {
			isFlagged(new StatusMapper(this));
		}
	}

	/** A feedback was reset: re-read all of them. */
	void resetFeedback(RollingStock stock) {
		applyFeedbacks();
	}

	/** The run state of a train in this block, created on first use. */
	TrainState stateOf(Segment train) {
		return states.getInfo(train);
	}

	/** Forgets a train that left the block. */
	void removeSegment(Segment train) {
		// Without this call, the state of a departed train would stay in states until detach.
		states.removeInfo(train);
	}

	/** The side information of the given end of the block. */
	BlockSideInfo getSideInfo(GroupSide side) {
		// Any side other than NEXT, including BOTH, gives the previous side.
		return side == GroupSide.NEXT ? getNext() : getPrevious();
	}

	/**
	 * Removes the train's track route items from the block (flag set).
	 */
	@Override
	public void setAttachmentFlag(Segment train, boolean flag) {
		// A false flag does nothing.
		if (flag) {
			applyOccupancy(new ItemDetachFunction(this, train));
		}
	}

	/**
	 * Joins train a with train b: a leaves the block's sequence and b's entry is kept in its
	 * place. Without b, a is only removed if the block still has a train.
	 */
	@Override
	public void swapAttachments(Segment a, Segment b) {
		// b's entry is looked up in this block only; if b is not here, a alone is taken out.
		TrainTarget target = b != null ? getState().getTrainOnBlock(b) : null;
		if (target != null) {
			isFlagged(new RouteAdjuster(this, a, target));
		} else {
			isFlagged(new TrackStateFilter(this, a));
		}
	}

	/**
	 * Splits a train of this block at a consist position: the train manager makes a new train
	 * (named after the train, TrainManager.segmentOf) that takes the elements from the position on,
	 * with the train's direction, and stands in the block behind the train. A negative position
	 * counts from the end of the consist. Both parts must keep at least one element.
	 */
	@Override
	public void addAttachmentAt(Segment train, int position) {
		TrainTarget target = getState().getTrainOnBlock(train);
		LayoutController layout = getOwner2();
		List<WagonInfo> elements = train.getConsist().getElements();
		int size = elements.size();
		// A negative position counts back from the end: with 5 elements, -2 gives index 3, so the
		// new train takes the last 2.
		int index = position < 0 ? size + position : position;
		// Index 0 or size would leave one part empty, so both are refused, as are a train not in
		// the block and a block without a layout.
		if (target == null || layout == null || index <= 0 || index >= size) {
			return;
		}
		// Both parts keep the original lead locomotive item in their consist.
		LocomotiveItem lead = train.getConsist().getLead();
		Segment split = layout.getLayoutState().segmentOf(train);
		split.setDirection(train.getDirection());
		// Both sublists come from the elements list read before either consist changed.
		split.setConsist(TrainConsist.ofCollection(elements.subList(index, size), lead));
		train.setConsist(TrainConsist.ofCollection(elements.subList(0, index), lead));
		// the rear part lies on the side away from the end the train faces
		GroupSide location = target.getLocation();
		// after is true when the train sits at NEXT and runs forward, or at PREV and runs
		// backward; a null location counts as not NEXT.
		boolean after = (location != null && location.isNext()) == train.getDirection().isForward();
		// The new part stands in the block under control at the same end, with no stored position
		// (NaN).
		TrainTarget added = TrainTarget.control(split, location, Double.NaN, null);
		isFlagged(new AbstractHandler() {
			@Override
			public TrainSequence combine(Block block, TrainSequence trains) {
				List<TrainTarget> list = new ArrayList<>();
				for (int i = 0; i < trains.getCount(); i++) {
					list.add(trains.getTrain(i));
				}
				// The sequence is re-read when the handler runs; if the train is no longer in it,
				// the sequence is returned unchanged and the split part gets no entry.
				int at = trains.indexOfBlock(train);
				if (at < 0) {
					return trains;
				}
				at = after ? at + 1 : at;
				list.add(at, added);
				int active = trains.indexOfActiveTrain();
				// The active index shifts by one when the new entry goes in at or before it:
				// active 2 with insertion at 1 gives 3, and insertion at 3 keeps 2.
				return TrainSequence.ofList(active >= at ? active + 1 : active, list);
			}
		});
	}

	/**
	 * Splits a train of this block behind its leading locomotives (see addAttachmentAt): the
	 * wagons become the new train.
	 */
	@Override
	public void addAttachment(Segment train) {
		int locomotives = 0;
		// Counts the leading LocomotiveItem elements up to the first other one. A consist of only
		// locomotives yields its size, and one starting with a wagon yields 0; addAttachmentAt
		// refuses both.
		for (WagonInfo element : train.getConsist().getElements()) {
			if (!(element instanceof LocomotiveItem)) {
				break;
			}
			locomotives++;
		}
		addAttachmentAt(train, locomotives);
	}

	/*
	 * Block signals: the signal at a side of the block shows stop unless the block the way
	 * behind that side leads to (as its turnouts lie) is reserved for a train of this block; then
	 * it shows the aspect that announces the signal of that block (Aspect.nextAspect). The block
	 * follows its neighbours over the node graph (Node.createListener): their trains, their
	 * signals and the turnouts on the way.
	 */

	/** Opens the listeners on the ways behind both sides (after a change of the side infos). */
	private void bindSides() {
		replaceHandle(prevHandle, getPrevious().getNode());
		replaceHandle(nextHandle, getNext().getNode());
		updateSignals();
	}

	private void replaceHandle(AtomicReference<Lifecycle> ref, Node node) {
		// A null node gives no handle, which closes the old one and leaves that side unwatched.
		Lifecycle handle = node != null ? node.createListener(this) : null;
		Lifecycle old = ref.getAndSet(handle);
		if (old != null) {
			// The old handle is closed before the new one opens, so each side has at most one open
			// listener.
			old.close();
		}
		if (handle != null) {
			handle.open();
		}
	}

	@Override
	public void onAdded(Node node) {
		updateSignals();
	}

	@Override
	public void onRemoved(Node node) {
		// A neighbour's removal may have freed the block behind an entered train, so its route
		// items are released before the signals are recomputed.
		releaseLeft();
		updateSignals();
	}

	/** The aspect the signal at the given side shows now. */
	private Aspect signalFor(GroupSide side) {
		GroupNode2 node = RouteUtils.getFirstNode(this, side);
		// Only a block directly at the first node counts; any other content, or no node at all,
		// gives stop.
		if (node != null && node.getContent() instanceof Block) {
			Block next = (Block) node.getContent();
			TrainSequence here = getState();
			for (int i = 0; i < here.getCount(); i++) {
				// The aspect clears only if the next block holds one of this block's trains under
				// route or shunt.
				TrainTarget ahead = next.getState().getTrainOnBlock(here.getTrain(i).getTrain());
				if (ahead != null && ahead.getMode().isRouteOrShunt()) {
					// The next block's signal is read at the side opposite the node's side, and
					// its nextAspect becomes this side's aspect.
					return RouteUtils.getSignalAt(next, node.getSide().opposite()).nextAspect();
				}
			}
		}
		return Aspect.stopAll();
	}

	/** Sets the signals of both sides (through the owner, as resetSignals) and drives the trains. */
	void updateSignals() {
		// one update at a time, so a late one does not set an aspect computed before another
		synchronized (signalLock) {
			// Only a side whose computed aspect differs from the current one issues a request, so
			// repeated calls send nothing new.
			for (GroupSide side : new GroupSide[] { GroupSide.PREV, GroupSide.NEXT }) {
				Aspect aspect = signalFor(side);
				if (!aspect.equals(aspectFor(side))) {
					TrackListener registry = getModel();
					if (registry != null) {
						registry.addElement(this, aspect, side);
					} else {
						allows(aspect, side);
					}
				}
			}
		}
		// driveTrains runs outside the lock, after every update, even when no aspect changed.
		driveTrains();
	}

	/**
	 * An automatic train this block controls runs at the speed the signal ahead of it allows, in
	 * the layout's train speeds: a way clear beyond the next signal the maximum, a stop expected
	 * there the expected-stop speed, a restricted aspect the restricted speed; at stop it stops.
	 */
	private void driveTrains() {
		TrainSequence here = getState();
		for (int i = 0; i < here.getCount(); i++) {
			TrainTarget target = here.getTrain(i);
			Segment train = target.getTrain();
			// Only trains under control here and in automatic mode are driven; reserved, releasing
			// and non-automatic trains keep their speed.
			if (!target.getMode().isControl() || !train.getMode().isAutomatic()) {
				continue;
			}
			// The aspect read is the one at the end the train is located at.
			Aspect aspect = aspectFor(target.getLocation());
			TrainSpeeds speeds = getMetadata();
			float speed;
			if (aspect.isStop() || aspect.isCautionType()) {
				speed = 0;
			} else if (aspect.isFlagOne()) {
				speed = aspect.isPermitPhase() ? speeds.max() : speeds.expectedStop();
			} else {
				speed = speeds.restricted();
			}
			// LocUtil.clampSpeed limits the chosen speed for this train before it is set as its
			// weight.
			train.setWeight(LocUtil.clampSpeed(train, speed));
		}
	}

	/**
	 * Starts the wait timer of a train waiting here (its block wait entry): DelayedLockTask
	 * counts the time the train stands and ends the wait entry when it is up.
	 */
	void startWaitTimer(Segment train) {
		Scheduler scheduler = getScheduler();
		if (scheduler != null) {
			// The task runs every WAIT_TICK, first after one tick, and its handle is kept in the
			// train's state; without a scheduler, no timer starts.
			stateOf(train).setScheduledTask(scheduler.scheduleAtFixedRate(
					new DelayedLockTask(this, train, WAIT_TICK), WAIT_TICK, WAIT_TICK));
		}
	}

	/*
	 * Stop control (StopMode per train, TrainState). The block holds a train that is not driven by
	 * hand while the block's exit aspect at the side it heads to is a stop. Such a train goes
	 * through ENTRY (it became the moving train here), BRAKE (a feedback of the block: down to the
	 * brake speed), STOP (its side's front feedback, or the run of its side's stop distance: ramped
	 * down to 0) and HALT (its side's exit feedback, past the stop: at once), each once and in this
	 * order. A stop releases the track route items it still carries and, with the block ahead
	 * occupied, lets the train run on as newly entered once it starts again.
	 */

	/** Whether the block holds the train: not driven by hand and its exit aspect is a stop. */
	private boolean holds(TrainTarget target) {
		// A manual train is never held, whatever the aspect.
		return !target.getTrain().getMode().isManual() && aspectFor(target.getLocation()).isStop();
	}

	/** The brake speed at the given side: the side's own, else the layout's train speeds. */
	private float brakeSpeed(GroupSide side) {
		float brake = getSideInfo(side).getPlacement().getBrake();
		// A side brake of 0 or less counts as unset, so the layout's brake speed applies.
		return brake > 0 ? brake : getMetadata().brake();
	}

	/** The layout's settings (the block's stop by distance reads them). */
	Hub getSettings() {
		return getOwner3();
	}

	/** Trains newly moving in the block have entered it (StopMode ENTRY). */
	private void recordEntries(TrainSequence prev, TrainSequence value) {
		for (int i = 0; i < value.getCount(); i++) {
			TrainTarget target = value.getTrain(i);
			TrainTarget before = prev.getTrainOnBlock(target.getTrain());
			// Only a change from not moving to moving counts, so a train that keeps moving is not
			// reset to ENTRY on every sequence change.
			if (target.isMoving() && (before == null || !before.isMoving())) {
				stateOf(target.getTrain()).changeState(StopMode.ENTRY);
			}
		}
	}

	/**
	 * A train enters the block over a feedback (BlockSpeedAdjuster: into control at the side it
	 * heads to, its track route items advanced, the stop by distance planned). Through the block
	 * manager's clearLock (RouteReserver.applyRouteState) the moving train is released from the
	 * blocks behind it and keeps those reserved ahead; without one it leaves the block it came
	 * from. With the block behind free, the track route items of the way into this block are
	 * given up (releaseLeft). The feedback's own place then brakes or stops it (applySpeed).
	 */
	private void enter(TrainTarget target, RollingStock stock, Block from) {
		Segment train = target.getTrain();
		GroupSide side = target.getLocation();
		TrackListener registry = getModel();
		// managed decides whether the block manager or this block applies the entry, and whether
		// the source block is passed, which happens only without a manager.
		boolean managed = registry instanceof ElementRegistry;
		BlockSpeedAdjuster entry = new BlockSpeedAdjuster(this, train, side, Double.NaN, stock, target,
				managed ? null : from, brakeSpeed(side));
		if (managed) {
			// The train's control moves here first: clearLock frees the blocks it leaves before it
			// sets this one, and the route controller would see a train without blocks.
			train.releaseReservation(train.getReservation().withControl(this));
			((ElementRegistry) registry).clearLock(this, entry.combine(this, getState()));
			entry.handle(this);
		} else {
			isFlagged(entry);
		}
		releaseLeft();
		// NaN passes no stored position; applySpeed classifies by the train's reference feedback.
		applySpeed(Double.NaN, target);
	}

	/**
	 * The trains that entered the block give up the way into it (release) once the block behind
	 * them is free: on entry, and as a neighbour's trains change (onRemoved).
	 */
	private void releaseLeft() {
		TrainSequence here = getState();
		for (int i = 0; i < here.getCount(); i++) {
			TrainTarget target = here.getTrain(i);
			// blockAt reads the block beyond the side opposite the train's location, that is, the
			// one behind it.
			if (target.isMoving() && blockAt(target.getLocation().opposite()).isFree()) {
				release(target);
			}
		}
	}

	/**
	 * A feedback of the free block: a train heading here from a neighbouring block enters it. The
	 * way behind each side is searched (NodeCollector): the neighbour its turnouts lead to now,
	 * when its train heads here, else the only neighbour with such a train.
	 */
	private boolean enterFromNeighbour(RollingStock stock) {
		for (GroupSide side : new GroupSide[] { GroupSide.PREV, GroupSide.NEXT }) {
			Node node = getSideInfo(side).getNode();
			if (node == null || !node.isValid()) {
				continue;
			}
			DequeList<DirectedElement> found = DequeList.empty();
			GroupNode2 first = node.accept(new NodeCollector(this, true, node.getNode(), found));
			// The neighbour the turnouts lead to wins; otherwise the search result is used only
			// when exactly one candidate was found, so two candidates give none.
			DirectedElement from = first != null ? new DirectedElement((Block) first.getContent(), first.getSide())
					: found.size() == 1 ? found.get(0) : null;
			// With moving set, only a moving train at that end, heading toward this block, is
			// accepted.
			TrainTarget target = from != null ? find(from.getElement(), from.getDirection(), true) : null;
			if (target != null) {
				// it enters as the block's reserved train would (TrainSequence.pushTrain)
				enter(TrainTarget.route(target.getTrain(), side.opposite()), stock, from.getElement());
				return true;
			}
		}
		return false;
	}

	/**
	 * The train of the given (neighbouring) block at its given end that heads there, toward this
	 * block; a moving one (CONTROL) only when moving is set.
	 */
	TrainTarget find(Block block, GroupSide side, boolean moving) {
		// The block is never its own neighbour, and the train found must sit at the same end it
		// was asked for.
		TrainTarget target = block != this ? block.getState().getNeighbor(side) : null;
		return target != null && target.getLocation() == side && (!moving || target.isMoving()) ? target : null;
	}

	/**
	 * A feedback under a moving train of the block (DecouplerAction, and the feedback it entered
	 * over): its side's front feedback stops it, the exit feedback beyond halts it, any other one
	 * brakes it; at a side with neither a front feedback nor a length (no stop by distance) the
	 * first feedback already stops it. The position is the one stored with the train (NaN: none).
	 */
	void applySpeed(double position, TrainTarget target) {
		TrainTarget now = getState().getTrainOnBlock(target.getTrain());
		if (now != null && now.isMoving()) {
			BlockSideInfo side = getSideInfo(now.getLocation());
			RollingStock at = now.getReference();
			RollingStock front = side.getFrontBlock();
			// Checked in order: at the exit feedback the mode is HALT; at the front feedback, or
			// whenever the side has neither a front feedback nor a length, it is STOP; otherwise
			// it is BRAKE.
			stopAt(now, at != null && at == side.getExitBlock() ? StopMode.HALT
					: at != null && at == front || front == null && !side.hasLength() ? StopMode.STOP
					: StopMode.BRAKE);
		}
	}

	/** Issues a stop mode to a train the block holds, once and in order (ConnectionTask). */
	private void stopAt(TrainTarget target, StopMode mode) {
		// changeState must accept the mode, so each mode is issued at most once and never after a
		// later one.
		if (holds(target) && stateOf(target.getTrain()).changeState(mode)) {
			new ConnectionTask(this, target.getTrain(), mode).run();
		}
	}

	/**
	 * The stop by distance of a train that entered at a side with a length (BlockSpeedAdjuster):
	 * a held train runs on at the given speed at most and stops (STOP) once it has run its length
	 * plus the side's back distance into the block, not beyond the block's length (NaN: unknown).
	 * The train's distance checks (DistanceScheduler, fed by its lead's position) run the stop.
	 */
	void adjustSpeed(TrainTarget target, float trainLength, float speed, float blockLength) {
		Segment train = target.getTrain();
		CheckFactory checks = LocUtil.getExtension(train);
		// A train without distance checks, or one the block does not hold, gets no planned stop.
		if (checks == null || !holds(target)) {
			return;
		}
		// This only lowers the speed; a slower train keeps its own.
		if (train.getWeight() > speed) {
			train.setWeight(speed);
		}
		float run = trainLength + getSideInfo(target.getLocation()).getBackDistance();
		// Train length 40, back distance 5 and block length 30 give a check at 30; with an unknown
		// block length it would be 45.
		checks.createCheck(getName(), Float.isNaN(blockLength) ? run : Math.min(run, blockLength),
				new ConnectionTask(this, train, StopMode.STOP));
	}

	/** The trains of the block the given side leads to now (FREE where none follows). */
	TrainSequence blockAt(GroupSide side) {
		Block next = getSideInfo(side).getConnection();
		// A side that leads nowhere counts as free.
		return next != null ? next.getState() : TrainSequence.FREE;
	}

	/**
	 * A train of the block gives up the track route items its entry still carries, unless they
	 * are occupied (ReserveFilter); releaseOldRoutes frees them. Called when the train stops
	 * (ConnectionTask) and once the block behind it is free (releaseLeft).
	 */
	void release(TrainTarget target) {
		isFlagged(new ReserveFilter(this, target.getTrain(), true));
	}

	/**
	 * Applies a stop mode to a train the block holds: BRAKE lowers its speed to the brake speed,
	 * STOP sets it to 0 (ramped by the locomotive), HALT stops it at once and ends automatic
	 * driving; ENTRY leaves the speed.
	 */
	void dispatch(TrainTarget target, StopMode mode) {
		Segment train = target.getTrain();
		if (!holds(target)) {
			return;
		}
		// isStop is tested before isStopOrHalt, so the resetStop branch is reached only by a mode
		// that is not STOP.
		if (mode.isStop()) {
			train.setWeight(0);
		} else if (mode.isStopOrHalt()) {
			LocUtil.resetStop(train);
		} else if (!mode.isEntry() && train.getWeight() > brakeSpeed(target.getLocation())) {
			train.setWeight(brakeSpeed(target.getLocation()));
		}
		self();
	}

	/**
	 * The block's booster changed its state (StateForwarder): the block takes the state over; a
	 * booster gone from its registry (null) leaves it unknown.
	 */
	void register(Block2 booster) {
		// An absent booster maps to UNKNOWN rather than keeping the last state.
		removeTiming(booster != null ? booster.getStatus() : BoosterStatus.UNKNOWN);
	}

	/** The state of the block's station changed (TrainForwarder): the block shows it. */
	void register(Train station) {
		// Only the block's current station is acted on; an event from a station it no longer has
		// is ignored.
		if (station == getJunction()) {
			self();
		}
	}

	private void bindBooster(Block2 now) {
		Block2 old = booster.getAndSet(now);
		// Binding the same booster again changes nothing; a new booster's state is taken over at
		// once through register.
		if (old != now) {
			if (old != null) {
				old.removeListener(boosterListener);
			}
			if (now != null) {
				now.addListener(boosterListener);
				register(now);
			}
		}
	}

	private void bindStation(Train now) {
		Train old = station.getAndSet(now);
		if (old != now) {
			if (old != null) {
				old.removeListener(stationListener);
			}
			if (now != null) {
				now.addListener(stationListener);
			}
		}
	}

	/**
	 * True while the wait of a train here cannot count (ItemUnlockTask): it has no wait entry, the
	 * entry has run out, or the train is not in the block.
	 */
	boolean isSegmentBlocked(Segment train) {
		Occupancy2 wait = findNetInfo(train);
		// Any one of the three conditions blocks the wait.
		return wait == null || wait.hasElapsed() || !getState().containsBlock(train);
	}

	/** The wait timer of a train in this block. */
	SegmentTimer getSegmentTimer(Segment train) {
		// Each call returns a new object bound to the train, and each restart starts another
		// scheduled task.
		return new SegmentTimer(train);
	}

	/** A train's wait timer: restart begins it anew (startWaitTimer). */
	final class SegmentTimer {
		private final Segment train;

		SegmentTimer(Segment train) {
			this.train = train;
		}

		void restart() {
			startWaitTimer(train);
		}
	}
}
