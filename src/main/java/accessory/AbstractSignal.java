/*
 * Abstract base for a lane-type track element that keeps most of its settings in the inherited
 * property map, two per-side aspects in atomic references, and a car-list block state plus a
 * span-set indication guarded by the object's monitor. Changes to block, aspect and indication go
 * to the registered owner (a RouteListener) when one is set, and are otherwise applied locally.
 * Local changes follow one pattern: compare and store under the lock, then run the hook and queue
 * listener tasks on EventDispatcher after the lock is released. Because listeners are notified
 * through queued tasks, they run separately from the caller's thread of control.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.Aspect;
import app.railway.control.Combiner;
import app.railway.control.ControlType;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.LaneDirection;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneType;
import app.railway.control.SegmentType;
import app.railway.control.RouteHandler;
import app.railway.control.RouteUtil;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.TrackObjectType;
import app.railway.control.Target;
import app.railway.control.WaitingChance;
import app.control.InterfaceSlot;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractSignal extends AbstractTrackedEntity<Target, SegmentProperty, RouteHandler, RouteListener> implements Target {
	/**
	 * Aspect for the previous side; written through exchangeLeftSet and read by getRequested.
	 */
	private final AtomicReference<Aspect> leftSet;

	/**
	 * Aspect for the next side; written through exchangeRightSet and read by getAspect.
	 */
	private final AtomicReference<Aspect> rightSet;

	/**
	 * Block state, guarded by this; only releaseBlock and removeListener replace it.
	 */
	private CarList aspect = CarList.emptyNext;
	/**
	 * Indication, guarded by this; replaced only through setIndicationValue.
	 */
	private SpanSet indication = SpanSet.EMPTY;

	public AbstractSignal(String id, String name) {
		super(id, name, SegmentProperty.DYNAMIC_SPEED);
		// Defaults are written with putRawProperty for the properties the getters read, but not
		// for INTERFACE or MAX_COUNT, which getTarget and getDelay also read.
		putRawProperty(SegmentProperty.OPTIONS, TYPE_TOKEN);
		putRawProperty(SegmentProperty.ACTIVE, true);
		putRawProperty(SegmentProperty.TYPE, SegmentType.NONE);
		putRawProperty(SegmentProperty.LENGTH, 0f);
		putRawProperty(SegmentProperty.DIRECTION, LaneDirection.SINGLE);
		putRawProperty(SegmentProperty.WAIT, WaitingChance.NEVER);
		putRawProperty(SegmentProperty.WEIGHT, 1);
		putRawProperty(SegmentProperty.FEEDBACKS, FeedbackSet.EMPTY);
		putRawProperty(SegmentProperty.PREV_SIDE_INFO, LaneSideInfo.DEFAULT);
		putRawProperty(SegmentProperty.NEXT_SIDE_INFO, LaneSideInfo.DEFAULT);
		// Both sides start at Aspect.sight(), so setAspect always has a previous value to compare
		// against.
		leftSet = new AtomicReference<Aspect>(Aspect.sight());
		rightSet = new AtomicReference<Aspect>(Aspect.sight());
	}

	@Override
	public final EnumBitSet<LaneType> getOptions() {
		return getPropertyAs(SegmentProperty.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final boolean isOn() {
		return getBooleanProperty(SegmentProperty.ACTIVE);
	}

	@Override
	public final ControlType getControlType() {
		return ControlType.VEHICLES;
	}

	@Override
	public final InterfaceSlot getTarget() {
		return getPropertyAs(SegmentProperty.INTERFACE, InterfaceSlot.class);
	}

	@Override
	public final LaneSideInfo getPrevious() {
		return getPropertyAs(SegmentProperty.PREV_SIDE_INFO, LaneSideInfo.class);
	}

	@Override
	public final GroupSide getSection() {
		// Derived from the current block, so the result follows every block change made by
		// releaseBlock or removeListener.
		return getBlock().getDirection();
	}

	protected final Aspect exchangeRightSet(Aspect aspect) {
		// An atomic swap returns the replaced aspect, which lets setAspect detect a change without
		// taking the monitor.
		return rightSet.getAndSet(aspect);
	}

	@Override
	public final void setLength(float length) {
		setValue(SegmentProperty.LENGTH, length);
	}

	@Override
	public final void setTarget(InterfaceSlot slot) {
		setProperty(SegmentProperty.INTERFACE, slot);
	}

	@Override
	public final void setId(ElementId id) {
		setProperty(SegmentProperty.ID, id);
	}

	@Override
	public final void setRoute(LaneSideInfo info) {
		setProperty(SegmentProperty.NEXT_SIDE_INFO, info);
	}

	protected final void postUpdate(GroupSide side) {
		// The side task is queued on the dispatcher rather than run inline, so listeners do not
		// run inside the caller.
		EventDispatcher.execute(new SideTask(this, getListenerSet(), side));
	}

	@Override
	public final void setPath(FeedbackSet feedbacks) {
		setProperty(SegmentProperty.FEEDBACKS, feedbacks);
	}

	@Override
	public final void setType(SegmentType type) {
		setProperty(SegmentProperty.TYPE, type);
	}

	@Override
	public final void setBlock(CarList newAspect) {
		// Without an owner the block is applied at once through releaseBlock; with one, the owner
		// is asked only when the value differs, and an equal value does nothing.
		RouteListener owner = this.owner;
		if (owner == null) {
			releaseBlock(newAspect);
		} else {
			if (!getBlock().equals(newAspect)) {
				owner.onCars(this, newAspect);
			}
		}
	}

	/**
	 * Hook run after a block change, outside the lock and before the listener task is queued;
	 * called from releaseBlock and removeListener.
	 */
	protected void onAspectChanged(CarList oldAspect, CarList newAspect) {
	}

	@Override
	public final void setLamp(WaitingChance wait) {
		setProperty(SegmentProperty.WAIT, wait);
	}

	@Override
	protected void firePropertyChanged(SegmentProperty property, Object value) {
		// A new interface slot (null after reset3) is reported to the owner before the generic
		// notification runs.
		if (property == SegmentProperty.INTERFACE) {
			RouteListener owner = this.owner;
			if (owner != null) {
				owner.onPlacement((InterfaceSlot) value, this);
			}
		}
		super.firePropertyChanged(property, value);
	}

	@Override
	public final void setSignalGroup(LaneDirection direction) {
		setProperty(SegmentProperty.DIRECTION, direction);
	}

	@Override
	public final void setOptions(EnumBitSet<LaneType> options) {
		setProperty(SegmentProperty.OPTIONS, options);
	}

	@Override
	public final void setName(String name) {
		setProperty(SegmentProperty.NAME, name);
	}

	/**
	 * The lane registry this lane reports to (null: none).
	 */
	@Override
	public final void setSwitch(RouteListener registry) {
		setOwner(registry);
	}

	/**
	 * Clears the interface slot.
	 */
	@Override
	public final void reset3() {
		// The cast picks the InterfaceSlot overload of setTarget for the null argument.
		setTarget((InterfaceSlot) null);
	}

	@Override
	public final void setDescription(String description) {
		setProperty(SegmentProperty.DESCRIPTION, description);
	}

	@Override
	public final boolean trigger(SpanSet span) {
		SpanSet oldIndication;
		boolean changed;
		// Read, compare and write happen under one lock; the event is queued outside it, carrying
		// the replaced span. An equal span returns false and fires nothing.
		synchronized (this) {
			if (this.indication.equals(span)) {
				oldIndication = indication;
				changed = false;
			} else {
				oldIndication = indication;
				setIndicationValue(span);
				changed = true;
			}
		}
		if (changed) {
			fireIndicationChanged(oldIndication);
		}
		return changed;
	}

	@Override
	public boolean setAspect(Aspect aspect, GroupSide side) {
		// selectSet stores the new aspect and returns the old one, so the check compares the
		// replaced value: next side holding sight, set X gives sight vs X, a change. A side that
		// is neither next nor previous returns the argument itself, so nothing is stored or
		// posted.
		boolean changed = !selectSet(aspect, side).equals(aspect);
		if (changed) {
			postUpdate(side);
		}
		return changed;
	}

	@Override
	public final boolean addListener(AbstractBlockListener listener) {
		RouteListener owner = this.owner;
		// Without an owner the listener's combine is applied here through removeListener; with
		// one, owner.canLeave decides and its result is returned.
		return (owner == null) ? removeListener (listener) : owner.canLeave (this, listener);
	}

	@Override
	public final Aspect getAspect() {
		return rightSet.get();
	}

	protected final Aspect exchangeLeftSet(Aspect aspect) {
		return leftSet.getAndSet(aspect);
	}

	@Override
	public final void clearRoute(LaneSideInfo info) {
		setProperty(SegmentProperty.PREV_SIDE_INFO, info);
	}

	protected final synchronized void setIndicationValue(SpanSet span) {
		indication = span;
	}

	@Override
	public final void applyAspect(Aspect aspect, GroupSide side) {
		RouteListener owner = this.owner;
		if (owner == null) {
			setAspect(aspect, side);
		} else {
			// With an owner, the new aspect is compared with RouteUtil.getNeighbourEdge for that
			// side, and only a different value is handed to owner.setItemSchedule.
			if (!RouteUtil.getNeighbourEdge(this, side).equals(aspect)) {
				owner.setItemSchedule(this, aspect, side);
			}
		}
	}

	@Override
	public final boolean releaseBlock(CarList newAspect) {
		boolean changed;
		CarList oldAspect;
		// Same compare-and-store as trigger; the hook runs before the listener task is queued,
		// both outside the lock.
		synchronized (this) {
			if (this.aspect.equals(newAspect)) {
				oldAspect = this.aspect;
				changed = false;
			} else {
				oldAspect = this.aspect;
				this.aspect = newAspect;
				changed = true;
			}
		}
		if (changed) {
			onAspectChanged(oldAspect, newAspect);
			fireAspectChanged(oldAspect);
		}
		return changed;
	}

	@Override
	public final boolean removeListener(AbstractBlockListener listener) {
		boolean changed;
		CarList oldAspect;
		CarList newAspect;
		synchronized (this) {
			oldAspect = aspect;
			// combine runs while the lock is held, so the block cannot change between reading the
			// old value and storing the new one.
			newAspect = listener.combine(this, oldAspect);
			if (oldAspect.equals(newAspect)) {
				changed = false;
			} else {
				aspect = newAspect;
				changed = true;
			}
		}
		if(changed){
			// On a change, the listener hears first, then the hook runs, then the event is queued
			// with the old block.
			listener.onChanged(this);
			onAspectChanged(oldAspect, newAspect);
			fireAspectChanged(oldAspect);
		}
		return changed;
	}

	@Override
	public final float getSpeed() {
		return getFloatProperty(SegmentProperty.DYNAMIC_SPEED);
	}

	// Stores the aspect on the side given and returns the one it replaced
	protected final Aspect selectSet(Aspect aspect, GroupSide side) {
		// isNext is tested first, so a side reporting both would update only the next-side aspect.
		if (side.isNext()) {
			aspect = exchangeRightSet(aspect);
		} else if (side.isPrevious()) {
			aspect = exchangeLeftSet(aspect);
		}
		return aspect;
	}

	protected final void fireIndicationChanged(SpanSet span) {
		EventDispatcher.execute(new SpanTask(this, getListenerSet(), span));
	}

	protected final void fireAspectChanged(CarList oldAspect) {
		EventDispatcher.execute(new ArgumentTask(this, getListenerSet(), oldAspect));
	}

	@Override
	public final boolean checkRule(Combiner<Target, SpanSet> combiner) {
		boolean changed;
		SpanSet oldIndication;
		synchronized (this) {
			oldIndication = indication;
			// The combiner gets the current indication and computes its replacement under the
			// lock; an equal result leaves the state alone and fires nothing.
			SpanSet span = combiner.combine(this, oldIndication);
			if (oldIndication.equals(span)) {
				changed = false;
			} else {
				setIndicationValue(span);
				changed = true;
			}
		}
		if (changed) {
			fireIndicationChanged(oldIndication);
		}
		return changed;
	}

	@Override
	public final LaneSideInfo getNext() {
		return getPropertyAs(SegmentProperty.NEXT_SIDE_INFO, LaneSideInfo.class);
	}

	@Override
	public synchronized SpanSet getSafety() {
		return indication;
	}

	@Override
	public final LaneDirection getSignalGroup() {
		return getPropertyAs(SegmentProperty.DIRECTION, LaneDirection.class);
	}

	@Override
	public final boolean checkRuleOnce(Combiner<Target, SpanSet> combiner) {
		RouteListener owner = this.owner;
		// Without an owner the combiner is applied here through checkRule; with one,
		// owner.canEnter decides.
		return (owner == null) ? checkRule (combiner) : owner.canEnter (this, combiner);
	}

	@Override
	public final int getDelay() {
		return getIntProperty(SegmentProperty.MAX_COUNT);
	}

	@Override
	public final FeedbackSet getPathState() {
		return getPropertyAs(SegmentProperty.FEEDBACKS, FeedbackSet.class);
	}

	@Override
	public final Aspect getRequested() {
		return leftSet.get();
	}

	@Override
	public final int getDistance() {
		return getIntProperty(SegmentProperty.WEIGHT);
	}

	@Override
	public final void setOn(boolean on) {
		setValue(SegmentProperty.ACTIVE, on);
	}

	@Override
	public final synchronized CarList getBlock() {
		return aspect;
	}

	@Override
	public final float getLength() {
		return getFloatProperty(SegmentProperty.LENGTH);
	}

	@Override
	public final SegmentType getType() {
		return getPropertyAs(SegmentProperty.TYPE, SegmentType.class);
	}

	@Override
	public final WaitingChance getLampState() {
		return getPropertyAs(SegmentProperty.WAIT, WaitingChance.class);
	}

	@Override
	public final void setSpeed(float speed) {
		setValue(SegmentProperty.DYNAMIC_SPEED, speed);
	}

	@Override
	public final void setDelay(int delay) {
		setValue(SegmentProperty.WEIGHT, delay);
	}

	@Override
	public final void setDistance(int distance) {
		setValue(SegmentProperty.MAX_COUNT, distance);
	}

	@Override
	public final void setComment(String comment) {
		setProperty(SegmentProperty.COMMENT, comment);
	}

	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.LANE;
	}
}
