package accessory;

import app.flow.path.RouteListener;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.BlockSideInfo;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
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
import app.util.Sets;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Lifecycle;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeListener;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's (and stand-alone layout's) block, created by ItemManager. On top of BaseTrack it
 * follows its occupancy feedbacks: a reporting feedback marks a free block occupied by an unknown
 * train (ZOMBIE), and the last feedback going off frees a block that holds only such an unknown
 * occupant. It keeps a TrainState per train in the block and carries out the attachment requests
 * (remove track route items, join) on its train sequence.
 */
public final class ItemRegistry extends BaseTrack implements NodeListener {

	/** Listens to each rolling stock of the block's feedback set. */
	private final AccessoryEventAdapter feedbacks = new AccessoryEventAdapter(new BlockEventAdapter2(this));

	/** Run state of the trains in this block. */
	private final TrainStateRegistry states = new TrainStateRegistry();

	/** The trains in this block, each followed by the block's train listener. */
	private final SegmentDispatcher trains = new SegmentDispatcher(new BlockListenerAdapter(this));

	/** Listeners on the way (node graph) behind each side, for the block's signals. */
	private final AtomicReference<Lifecycle> prevHandle = new AtomicReference<>();
	private final AtomicReference<Lifecycle> nextHandle = new AtomicReference<>();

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
		if (e == ElementAttribute.FEEDBACKS) {
			bindFeedbacks();
		} else if (e == ElementAttribute.PREV_SIDE_INFO || e == ElementAttribute.NEXT_SIDE_INFO) {
			bindSides();
		}
		super.firePropertyChanged(e, value);
	}

	private void bindFeedbacks() {
		Set<RollingStock> stocks = Sets.newHashSet();
		FeedbackSet set = getTransition();
		if (set != null) {
			set.addAllTo(stocks);
		}
		feedbacks.updateSet(stocks, null);
	}

	/**
	 * First pass of ItemManager's refresh: binds the feedbacks of the (new) definition.
	 */
	void prepare() {
		bindFeedbacks();
		bindSides();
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
		feedbacks.clearListeners();
		trains.clearListeners();
		states.clearInfos();
		replaceHandle(prevHandle, null);
		replaceHandle(nextHandle, null);
	}

	/**
	 * The block follows the trains of its sequence; a train that left is forgotten (RemoveForwarder).
	 */
	@Override
	protected void onStateChanged(TrainSequence prev, TrainSequence value) {
		trains.updateBoth(prev, value, new RemoveForwarder(this));
		updateReservations(prev, value);
		releaseOldRoutes(prev, value);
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
			TrainTarget now = value.getTrainOnBlock(old.getTrain());
			if (now != null && !now.getOptions().isEmpty()) {
				continue;
			}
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
			train.releaseReservation(res);
		}
		for (int i = 0; i < prev.getCount(); i++) {
			Segment train = prev.getTrain(i).getTrain();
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
	}

	/** A train in the block changed its direction. */
	void notifyStateChanged(Segment train) {
		self();
	}

	/** The control type of a train in the block changed: an automatic one is driven. */
	void notifyControlTypeChanged(Segment train) {
		self();
		driveTrains();
	}

	/** The length of a train in the block changed. */
	void notifyLengthChanged(TrainSequence sequence) {
		self();
	}

	/** A train in the block stopped: a wait it has here starts counting. */
	void notifyEdited(Segment train) {
		self();
		Occupancy2 wait = findNetInfo(train);
		if (wait != null && !wait.hasElapsed() && getState().containsBlock(train)) {
			startWaitTimer(train);
		}
	}

	/** A train in the block is gone: it is taken out of the block's sequence. */
	void notifyRemoved(Segment train) {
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
		if (side == GroupSide.BOTH) {
			resetSignals(GroupSide.PREV);
			resetSignals(GroupSide.NEXT);
			return;
		}
		TrackListener registry = getModel();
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
				if (s.isReversed()) {
					return true;
				}
			}
		}
		return false;
	}

	private void applyFeedbacks() {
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
			TrainTarget reserved = getState().getActiveTrain();
			if (reserved != null && reserved.getMode().isRouteOrShunt()) {
				// The train the block is reserved for enters over the feedback: its entry becomes
				// the controlling one (moveTrainWithSpeed) and, set through the block manager's
				// clearLock (RouteReserver.applyRouteState), the moving train is released from its
				// other blocks.
				TrainSequence entered = getState().moveTrainWithSpeed(reserved.getTrain(),
						reserved.getLocation(), Double.NaN, stock);
				// The train's control moves here first: clearLock frees its old block before it
				// sets this one, and the route controller would see a train without blocks.
				Segment train = reserved.getTrain();
				train.releaseReservation(train.getReservation().withControl(this));
				TrackListener registry = getModel();
				if (registry instanceof ElementRegistry) {
					((ElementRegistry) registry).clearLock(this, entered);
				} else {
					hasState(entered);
				}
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
		states.removeInfo(train);
	}

	/** The side information of the given end of the block. */
	BlockSideInfo getSideInfo(GroupSide side) {
		return side == GroupSide.NEXT ? getNext() : getPrevious();
	}

	/**
	 * Removes the train's track route items from the block (flag set).
	 */
	@Override
	public void setAttachmentFlag(Segment train, boolean flag) {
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
		TrainTarget target = b != null ? getState().getTrainOnBlock(b) : null;
		if (target != null) {
			isFlagged(new RouteAdjuster(this, a, target));
		} else {
			isFlagged(new TrackStateFilter(this, a));
		}
	}

	/**
	 * Splitting a train at a wagon position needs a new train from the train manager, which the
	 * block cannot create; not carried out here.
	 */
	@Override
	public void addAttachmentAt(Segment train, int position) {
		throw new UnsupportedOperationException("split of " + train.getName() + " in block " + getName());
	}

	/**
	 * Splitting a train: see addAttachmentAt.
	 */
	@Override
	public void addAttachment(Segment train) {
		throw new UnsupportedOperationException("split of " + train.getName() + " in block " + getName());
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
		Lifecycle handle = node != null ? node.createListener(this) : null;
		Lifecycle old = ref.getAndSet(handle);
		if (old != null) {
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
		updateSignals();
	}

	/** The aspect the signal at the given side shows now. */
	private Aspect signalFor(GroupSide side) {
		GroupNode2 node = RouteUtils.getFirstNode(this, side);
		if (node != null && node.getContent() instanceof Block) {
			Block next = (Block) node.getContent();
			TrainSequence here = getState();
			for (int i = 0; i < here.getCount(); i++) {
				TrainTarget ahead = next.getState().getTrainOnBlock(here.getTrain(i).getTrain());
				if (ahead != null && ahead.getMode().isRouteOrShunt()) {
					return RouteUtils.getSignalAt(next, node.getSide().opposite()).nextAspect();
				}
			}
		}
		return Aspect.stopAll();
	}

	/** Sets the signals of both sides (through the owner, as resetSignals) and drives the trains. */
	void updateSignals() {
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
			if (!target.getMode().isControl() || !train.getMode().isAutomatic()) {
				continue;
			}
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
			stateOf(train).setScheduledTask(scheduler.scheduleAtFixedRate(
					new DelayedLockTask(this, train, WAIT_TICK), WAIT_TICK, WAIT_TICK));
		}
	}
}
