/*
 * Feedback keeps two states under its instance lock: the selected state as requested, and the
 * active state derived from it. The active state is the selected state XORed with the type's
 * maximum value when the INVERTED option is set. setStateChecked stores the selected state,
 * cancels any pending delayed update and computes the active state. It then applies that state at
 * once or schedules it after the on or off delay. When an owning manager is set, public setters
 * forward the change to the manager only if it differs; without a manager they apply it directly.
 * The occupancy group is held in an AtomicReference, and notifications run on the scheduler or,
 * without one, on EventDispatcher.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.Cancelable;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackPolarity;
import app.railway.control.FeedbackType;
import app.railway.control.ItemProperty;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.railway.control.TimedValue;
import app.railway.control.TrackObjectType;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.station.listeners.TurnoutListener;
import app.util.Comparisons;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Feedback extends AbstractTrackedEntity<RollingStock,ItemProperty,TurnoutListener,BlockManagerListener>
	implements RollingStock {
	
	private final static Logger logger40 = Logger.getLogger(Feedback.class.getName()); 
	private final static TimedValue defaultState = TimedValue.OFF;
	
	/**
	 * Handle of the scheduled delayed active-state update. It is cancelled and cleared whenever a
	 * newer state is applied.
	 */
	private Cancelable pendingTask;
	private final AtomicReference<Occupancy> feedbackInfo;
	
	/**
	 * Guarded by the instance lock.
	 */
	private boolean wired;
	/**
	 * Guarded by the instance lock.
	 */
	private TimedValue selectedState;
	/**
	 * Guarded by the instance lock.
	 */
	private TimedValue activeState;
	
	public Feedback(String anName, String aComment, FeedbackType aType) {
		super(anName, aComment, ItemProperty.DELAY);
		putRawProperty(ItemProperty.OPTIONS, TYPE_REF);
		putRawProperty(ItemProperty.ADDRESS, Address.NONE);
		putRawProperty(ItemProperty.TYPE, aType);
		putRawProperty(ItemProperty.LENGTH, 0F);
		putRawProperty(ItemProperty.DELAY, DelayTimes.UNSET);
		feedbackInfo = new AtomicReference<>(Occupancy.none());
		wired = true;
		// selectedState is assigned inside the argument, so the active state is derived from the
		// default using the options already stored above.
		activeState = computeActiveState(selectedState = defaultState);
	}

	private void runOnExecutor(Scheduler executor, Runnable action) {
		// Without a scheduler the action runs through EventDispatcher instead.
		if (executor != null)
			executor.execute(action);
		else
			EventDispatcher.execute(action);
	}
	
	/**
	 * Applies the active state now, or schedules it after the configured delay
	 * and returns null.
	 */
	private TimedValue applyDelayed(TimedValue newState) {
		int delay = delayFor(newState);
		// A zero delay, or no scheduler, applies the state at once and returns it so the caller
		// can notify.
		if (delay == 0) 
			return setActiveState(newState);
		Scheduler executor = getScheduler();
		if (executor == null) 
			return setActiveState(newState);
		// The returned null tells the caller not to send an active-state notification now.
		pendingTask = executor.schedule(new DeferredDispatch(this,newState), delay);
		return null;					
	}
	
	/**
	 * Uses the own delay, or the delay of the owning interface if unset (-1).
	 */
	private int delayFor(TimedValue newState) {
		// Whether the new state is on selects which of the two delays applies. A -1 own delay
		// falls back to the owning interface's delay, and with no interface to 0.
		boolean opposite = newState.isOn();
		int delay = getDelay().getDelay(opposite);
		if (delay == -1) {
			ControlInterface controller = getOwningBlock();
			delay = controller == null ? 0 : controller.getFeedbackDelay().getDelay(opposite);
		}
		return delay;
	}
	
	private synchronized void applyInverted(boolean inverted) {
		// The inversion flag is passed in because the new options are not stored yet when this
		// runs. The result goes through isStateAllowed, which also cancels any pending delayed
		// update.
		isStateAllowed(inverted ? selectedState.xorWith(getType().getMaxValue()) : selectedState);
	}
	
	private TimedValue setActiveState(TimedValue actualState) {
		// Does not notify; callers send the active-state notification themselves.
		activeState = actualState;		
		return actualState;
	}
	
	private void cancelPending() {
		Cancelable task = pendingTask;
		if (task != null) {
			task.cancel(true);
			pendingTask = null;
		}
	}
	
	@Override
	public final DelayTimes getDelay() {
		return getPropertyAs(ItemProperty.DELAY, DelayTimes.class);
	}

	@Override
	public final EnumBitSet<FeedbackPolarity> getOptions() {
		return getPropertyAs(ItemProperty.OPTIONS, EnumBitSet.class);
	}
	
	@Override
	public final ControlType getControlType() {
		return ControlType.FEEDBACKS;
	}

	@Override
	public final InterfaceSlot getTarget() {
		return getPropertyAs(ItemProperty.INTERFACE, InterfaceSlot.class);
	}

	@Override
	public final void reset3() {
		setProperty(ItemProperty.INTERFACE, null);
	}

	@Override
	public final Occupancy getGroup() {
		return feedbackInfo.get();
	}
	
	@Override
	public final Address getAssignment() {
		return getPropertyAs(ItemProperty.ADDRESS, Address.class);
	}
	
	@Override
	public final void setLength(float aValue) {
		setProperty(ItemProperty.LENGTH, aValue);
	}
	
	@Override
	public final void setTarget(InterfaceSlot aBlockBus) {
		updateProperty(ItemProperty.INTERFACE, aBlockBus);
	}
	
	@Override
	protected void putProperty(ItemProperty aProperty, Object aValue) {
		switch (aProperty) {
		case ADDRESS: {
			// The manager is told about the new address before super.putProperty stores it.
			BlockManagerListener manager = owner;
			if (manager != null)
				manager.setSource((Address)aValue, this);
			break;
		}
		case INTERFACE: {
			BlockManagerListener manager = owner;
			if (manager != null) 
				manager.setOwner((InterfaceSlot)aValue, this);
			break;
		}
		case OPTIONS:
			EnumBitSet<FeedbackPolarity> newOptions = (EnumBitSet<FeedbackPolarity>)aValue;
			// getOptions still returns the old options here because the superclass stores the new
			// value only after this switch. Active state is recomputed only when the INVERTED bit
			// actually flips.
			boolean wasInverted = getOptions().hasElement(FeedbackPolarity.INVERTED);
			boolean isInverted = newOptions.hasElement(FeedbackPolarity.INVERTED); 
			if (wasInverted != isInverted) 
				applyInverted(isInverted);
			break;
		default:
			break;
		}
		super.putProperty(aProperty, aValue);
	}
	
	@Override
	public final void setId(ElementId anItem) {
		updateProperty(ItemProperty.ID, anItem);
	}
	
	@Override
	public final void setAssignment(Address anId) {
		updateProperty(ItemProperty.ADDRESS, anId);
	}
	
	@Override
	public final void setGroup(Occupancy newInfo) {
		// The swap is atomic. Listeners get the old value only when old and new differ.
		Occupancy oldInfo = feedbackInfo.getAndSet(newInfo);
		if (! Comparisons.equalObjects(oldInfo, newInfo)) {
			notifyFeedbackInfo(oldInfo);
			if (logger40.isLoggable(Level.FINEST)) 
				logger40.finest("Feedback info changed: " + getName() + " -> " + newInfo);
		}
	}
	
	@Override
	public final void setOptions(EnumBitSet<FeedbackPolarity> newOptions) {
		updateProperty(ItemProperty.OPTIONS, newOptions);
	}
	
	@Override
	public final void setDescription(String aComment) {
		updateProperty(ItemProperty.DESCRIPTION, aComment);
	}

	/**
	 * The feedback registry this feedback reports to (null: none).
	 */
	@Override
	public final void setOptions(BlockManagerListener manager) {
		setOwner(manager);
	}

	@Override
	public final void setName(String aName) {
		updateProperty(ItemProperty.NAME, aName);
	}

	/**
	 * Remembers the selected state and notifies about it; the active state is
	 * left unchanged.
	 */
	@Override
	public final synchronized boolean allowsState(TimedValue newState) {
		boolean changed;
		// Unlike setStateChecked, this neither cancels a pending delayed update nor touches the
		// active state.
		if (! selectedState.sameValue(newState)) {
			selectedState = newState;
			Scheduler executor = getScheduler();
			runOnExecutor(executor, selectionActionFor(newState));
			changed = true;
			if (logger40.isLoggable(Level.FINEST)) 
				logger40.finest("Feedback selected changed: " + getName() + " -> " + newState.getValue());
		} else 
			changed = false;
		return changed;		
	}
	
	/**
	 * Remembers the selected state and derives the active state from it, either
	 * at once or after the configured delay. Returns whether the selected state
	 * has changed.
	 */
	@Override
	public final synchronized boolean setStateChecked(TimedValue newState, boolean delayed) {
		boolean changed;
		if (! selectedState.sameValue(newState)) {
			selectedState = newState;
			// The pending delayed update is cancelled first, so an older scheduled active state
			// cannot overwrite the one derived here.
			cancelPending();
			Scheduler executor = getScheduler();
			runOnExecutor(executor, selectionActionFor(newState));
			TimedValue actualState = computeActiveState(newState);
			// When the derived active state equals the current one, only the selection
			// notification is sent.
			if (! activeState.sameValue(actualState)) {
				actualState = delayed ? applyDelayed(actualState) : setActiveState(actualState);
				// Null means the active state was scheduled for later, so no active-state
				// notification is sent now.
				if (actualState != null) 
					runOnExecutor(executor, feedbackActionFor(actualState));
				if (logger40.isLoggable(Level.FINEST)) 
					logger40.finest("Feedback state changed: " + getName() + " -> " + newState + "/" + actualState);
			} else if (logger40.isLoggable(Level.FINEST)) 
				logger40.finest("Feedback state changed: " + getName() + " -> " + newState);
			changed = true;
		} else
			changed = false;
		return changed;
	}

	@Override
	public final boolean setActive(boolean aValue) {
		boolean wasWired;
		// Only the flag change is done under the lock; the wired-state notification is queued
		// after the lock is released.
		synchronized (this) {
			if (wired != aValue) {
				this.wired = aValue;
				wasWired = true;
			} else
				wasWired = false;
		}
		if (wasWired) {
			self();
			if (logger40.isLoggable(Level.FINEST)) 
				logger40.finest("Feedback wired changed: " + getName() + " -> " + aValue);
		}
		return wasWired;
	}
		
	@Override
	public final void setDelay(DelayTimes aDelayTimes) {
		updateProperty(ItemProperty.DELAY, aDelayTimes);
	}

	@Override
	public void assignGroup(Occupancy info) {
		// With a manager, the new group is forwarded only when it differs from the current one;
		// without a manager it is stored directly.
		BlockManagerListener manager = owner;
		if (manager == null) 
			setGroup(info);
		else if (! Comparisons.equalObjects(getGroup(), info)) 
			manager.setDirection(this, info);
	}
		
	@Override
	public final void setState(TimedValue newState) {
		// The comparison is against the selected state, not the active one.
		BlockManagerListener manager = owner;
		if (manager == null) 
			setStateChecked(newState, false);
		else if (! getState().sameValue(newState)) 
			manager.setMode(this, newState);
	}
	
	/**
	 * Returns the active state.
	 */
	@Override
	public final synchronized TimedValue getPreviousState() {
		return activeState;
	}
	
	protected final void notifyFeedbackInfo(Occupancy oldInfo) {
		EventDispatcher.execute(new FeedbackNotifier(this, getListenerSet(), oldInfo));
	}

	@Override
	public final synchronized boolean isStateAllowed(TimedValue newState) {
		cancelPending();
		return setActiveStateLocked(newState);
	}
		
	@Override
	public final void setEnabled(boolean aValue) {
		// With a manager, the request is forwarded only when the wired flag would change.
		BlockManagerListener manager = owner;
		if (manager == null) 
			setActive(aValue);
		else if (isEnabled() != aValue) 
			manager.setEnabled2(this, aValue);
	}

	/**
	 * Sets the active state unless it is unchanged or the current thread is
	 * interrupted.
	 */
	final synchronized boolean setActiveStateLocked(TimedValue newState) {
		boolean changed;
		// A change is skipped when the active state is unchanged or when the current thread's
		// interrupt flag is set.
		if (! activeState.sameValue(newState) && ! Thread.currentThread().isInterrupted()) {
			activeState = newState;
			runOnExecutor(getScheduler(), feedbackActionFor(newState));		
			changed = true;
			if (logger40.isLoggable(Level.FINEST)) 
				logger40.finest("Feedback on changed: " + getName() + " -> " + newState);
		} else 
			changed = false;
		return changed;
	}
	
	public final Runnable feedbackActionFor(TimedValue actual) {
		return new ActiveStateTask(this, actual);
	}
	
	public final Runnable selectionActionFor(TimedValue selected) {
		return new SelectedStateTask(this, selected);
	}
	
	public final TimedValue computeActiveState(TimedValue state) {
		// Inversion is an XOR with the type's maximum value, so applying it twice gives back the
		// original state.
		return getOptions().hasElement(FeedbackPolarity.INVERTED) ? 
				state.xorWith(getType().getMaxValue()) : state;
	}
	
	@Override
	public final synchronized boolean isEnabled() {
		return wired;
	}
	
	@Override
	public final float getLength() {
		return getFloatProperty(ItemProperty.LENGTH);
	}
	
	/**
	 * Returns the selected state.
	 */
	@Override
	public final synchronized TimedValue getState() {
		return selectedState;
	}
	
	@Override
	public final FeedbackType getType() {
		return getPropertyAs(ItemProperty.TYPE, FeedbackType.class);
	}
	
	@Override
	public final boolean isReversed() {
		// Reports whether the active state, not the selected one, is on.
		return getPreviousState().isOn();
	}
	
	protected final void self() {
		EventDispatcher.execute(new WiredStateTask(this, getListenerSet()));
	}	
	
	public final ControlInterface getOwningBlock() {
		InterfaceSlot slot = getTarget();
		// A missing slot yields null, which delayFor treats as zero interface delay.
		return slot != null ? slot.getInterface() : null;
	}

	@Override
	public final void setComment(String s) {
		updateProperty(ItemProperty.COMMENT, s);
	}
	
	@Override
	public String toString() {
		String name = getName();
		String comment = getComment();		
		// The capacity covers the name, the comment and 10 extra characters for the separators and
		// part of the address text.
		StringBuilder sb = new StringBuilder(name.length() + 10 + comment.length());
		sb.append(getAssignment());
		sb.append(" : ");
		sb.append(name);
		// The " / comment" part is added only for a non-empty comment, giving "address : name /
		// comment" or "address : name".
		if (comment.length() > 0) {
			sb.append(" / ");
			sb.append(comment);
		}
		return sb.toString();
	}
	
	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.FEEDBACK;
	}
}
