package accessory;

import app.flow.path.RouteListener;
import app.railway.control.Aspect;
import app.railway.control.BlockReservation;
import app.railway.control.BlockSideInfo;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.PendingAction;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.util.Sets;

import java.util.Set;

/**
 * The server's (and stand-alone layout's) block, created by ItemManager. On top of BaseTrack it
 * follows its occupancy feedbacks: a reporting feedback marks a free block occupied by an unknown
 * train (ZOMBIE), and the last feedback going off frees a block that holds only such an unknown
 * occupant. It keeps a TrainState per train in the block and carries out the attachment requests
 * (remove track route items, join) on its train sequence.
 */
public final class ItemRegistry extends BaseTrack {

	/** Listens to each rolling stock of the block's feedback set. */
	private final AccessoryEventAdapter feedbacks = new AccessoryEventAdapter(new BlockEventAdapter2(this));

	/** Run state of the trains in this block. */
	private final TrainStateRegistry states = new TrainStateRegistry();

	/** The trains in this block, each followed by the block's train listener. */
	private final SegmentDispatcher trains = new SegmentDispatcher(new BlockListenerAdapter(this));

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
	}

	/**
	 * The block follows the trains of its sequence; a train that left is forgotten (RemoveForwarder).
	 */
	@Override
	protected void onStateChanged(TrainSequence prev, TrainSequence value) {
		trains.updateBoth(prev, value, new RemoveForwarder(this));
		updateReservations(prev, value);
		releaseOldRoutes(prev, value);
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

	/** The control type of a train in the block changed. */
	void notifyControlTypeChanged(Segment train) {
		self();
	}

	/** The length of a train in the block changed. */
	void notifyLengthChanged(TrainSequence sequence) {
		self();
	}

	/** A train in the block stopped. */
	void notifyEdited(Segment train) {
		self();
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
}
