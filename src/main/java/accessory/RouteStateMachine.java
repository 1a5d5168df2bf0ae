/*
 * Extends turnout handling with feedback-driven state and relay outputs. Listener adapters are
 * kept on the rolling stock named by both feedback sets and on the relays named by the mappings,
 * and they are rebuilt when those properties change. State feedback readings are turned into a bit
 * mask that selects the turnout state. The state-change hooks drive relays: matching relays are
 * switched off before the change and set to the new state's configuration afterwards. When the
 * reservation becomes free, the turnout either schedules a delayed return to its target state or
 * deactivates its relays.
 */
package accessory;

import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState4;
import app.railway.control.BlockState;
import app.railway.control.BlockStateSet;
import app.railway.control.ControlOption2;
import app.railway.control.FeedbackSet2;
import app.railway.control.LayoutProperty;
import app.railway.control.Mappings;
import app.railway.control.PinGroup;
import app.railway.control.RelayState2;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.TaskLink;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.util.EnumBitSet;
import app.util.ImmutableSet;
import app.util.Sets;
import app.util.TextFormatter;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turnout definition
 * 
 * 
 */
public final class RouteStateMachine extends Turnout {

	private static Logger logger = Logger.getLogger(RouteStateMachine.class.getName());

	/**
	 * feedbackCache forwards events from the feedback rolling stock to this turnout, and
	 * relayCache forwards events from the mapped relays. Both are cleared in dispose.
	 */
	private final AccessoryEventAdapter feedbackCache = new AccessoryEventAdapter(
			new SectionListenerAdapter2(this));
	private final BlockEventAdapter relayCache = new BlockEventAdapter(
			new TaskHolderListener(this));

	/**
	 * A single task instance is reused for every delayed check scheduled by notifyControlChange.
	 */
	private final Runnable stateTask = new RouteCheckTask(this);

	/**
	 * Create new instance
	 * 
	 * @param id
	 *            unique identifier
	 * @param name
	 *            turnout name
	 * @param mainState
	 *            turnout state
	 * @param devices
	 *            turnout type
	 */
	public RouteStateMachine(String id, String name, TurnoutState mainState,
			TurnoutType devices) {
		super(id, name, mainState, devices);
	}

	private void applyFeedbackMasks(BlockStateSet stateTrackers,
			FeedbackSet2 occupancy) {
		// The ports of both sets are merged into one mask, sized to their combined count, so a
		// single updateSet call covers the occupancy feedbacks and the state feedbacks together.
		Set<RollingStock> mask = Sets.newHashSet(stateTrackers.size()
				+ occupancy.size());
		occupancy.collectPorts(mask);
		stateTrackers.collectPorts(mask);
		feedbackCache.updateSet(mask, null);
	}

	private static void deactivateRelays(Collection<TaskHolder> relays) {
		for (TaskHolder relay : relays) {
			AccessoryState state = (AccessoryState) relay.getState();
			// Only relays currently ACTIVE are switched to INACTIVE; any other state is left
			// alone.
			if (state.equals(AccessoryState.ACTIVE)) {
				relay.applyState(AccessoryState.INACTIVE);
			}
		}
	}

	private void updateFeedbackMask(BlockStateSet feedbacks) {
		StateMapping turnoutList = getStateMapping();
		// Only as many feedbacks as the mapping has outputs are read. Bit i is set when the
		// feedback has stock and isReversed equals the expected state, which is when the XOR is
		// false. For example, if feedbacks 0 and 2 match and feedback 1 does not, the mask is
		// 0b101 = 5. A feedback with no stock leaves its bit at 0.
		int trackersSize = Math.min(feedbacks.size(),
				turnoutList.getOutputCount());
		int feedbackMask = 0;
		for (int i = 0; i < trackersSize; i++) {
			BlockState tracker = feedbacks.get(i);
			RollingStock stock = tracker.getBlock();
			if (stock != null) {
				boolean reversed = stock.isReversed();
				boolean expectedState = tracker.getState();
				if (!(reversed ^ expectedState)) {
					feedbackMask |= 1 << i;
				}
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.finer(TextFormatter.toBinary(feedbackMask, trackersSize,
					"Feedback mask is "));
		// Output mask (takes into account real feedback readings)
		PinGroup definition = turnoutList.findByOutput(feedbackMask);
		// If no PinGroup matches the mask, the state is left unchanged. With an owner, the chosen
		// state goes to owner.removeTrain instead of being applied here.
		if (definition != null) {
			StateValue state = definition.getProfile();
			RouteTrackerListener channel = owner;
			if (channel != null) {
				channel.removeTrain(this, state);
			} else
				applyState(state);
		}
	}

	private void applyRelayMappings(Mappings mappings) {
		if (mappings.isEmpty())
			return;
		RelayState2 config = mappings.getMapping(getState());
		if (config != null) {
			// 1. Find all unused relay types
			ImmutableSet<TaskHolder> relays = mappings.getRelayTypes();
			// Relays named in the current state's configuration are subtracted from all mapped
			// relays, and the rest are deactivated. For example, with relays A, B and C and a
			// configuration naming A and B, only C is switched off, and only if it is ACTIVE.
			// Configured relays are then set only when their state differs from the target.
			for (TaskLink p : config) {
				relays = relays.minus(p.getHolder());
			}
			// 2. Deactivate them
			deactivateRelays(relays);
			// 3. Update states
			for (TaskLink position : config) {
				TaskHolder relay = position.getHolder();
				AccessoryState relayState = position.getTarget();
				if (!relay.getState().equals(relayState)) {
					relay.applyState(relayState);
				}
			}
		}
	}

	private boolean shouldResetTurnouts() {
		// The capability check comes first. Otherwise, either the RESET or the MANUAL turnout
		// option enables the reset.
		if (hasCapability(ControlOption2.RESET_TURNOUTS))
			return true;
		// If turnout options say so
		EnumBitSet<AccessoryState4> devOption = getOptions();
		return devOption.hasElement(AccessoryState4.RESET)
				|| devOption.hasElement(AccessoryState4.MANUAL);
	}

	@Override
	protected void firePropertyChanged(LayoutProperty name, Object value) {
		// applyFeedbackMasks always rebuilds listeners from both feedback sets, so either feedback
		// change refreshes both. A state feedback change also recomputes the state, and an
		// occupancy change sets the flag from hasLocked. The superclass is notified last in every
		// case.
		if (name == LayoutProperty.STATE_FEEDBACKS) {
			BlockStateSet turnoutStateFeedbacks = getBlockStates();
			applyFeedbackMasks(turnoutStateFeedbacks,
					getFeedbacks());
			updateFeedbackMask(turnoutStateFeedbacks);
		} else if (name == LayoutProperty.OCCUPANCY_FEEDBACKS) {
			FeedbackSet2 occupancyFeedbacks = getFeedbacks();
			applyFeedbackMasks(getBlockStates(),
					occupancyFeedbacks);
			setFlag(occupancyFeedbacks.hasLocked());
		} else if (name == LayoutProperty.RELAY_MAPPINGS) {
			onRelayMappingsChanged(getMappings());
		}
		super.firePropertyChanged(name, value);
	}

	void onRelayMappingsChanged(Mappings relayMappings) {
		// Listeners are moved to the new relays before the mapping is applied to them.
		relayCache.update(relayMappings, null);
		applyRelayMappings(relayMappings);
	}

	void onRelayChanged(TaskHolder relay) {
		Mappings mappings = getMappings();
		Mappings updated = mappings.withoutRelay(relay);
		// withoutRelay returning the same instance means nothing was removed, so the mappings are
		// only written back when a new object is returned.
		if (mappings != updated)
			setMappings(updated);
	}

	@Override
	protected void notifyControlChange(Reservation reservation) {
		if (getReservation().isFree()) {
			if (shouldResetTurnouts()) {
				// A return is scheduled only when the target is valid and differs from the current
				// state, with a delay of 1000 passed to the scheduler. Without a scheduler,
				// nothing is scheduled.
				StateValue target = getTargetState();
				// Ensure that turnouts will be correctly returned to the
				// initial state
				if(target.isValid() && target != getState()){
					Scheduler engine = getScheduler();
					if (engine != null)
						engine.schedule(stateTask, 1000L);
				}
			} else {
				AbstractSet<TaskHolder> relays = getMappings()
						.getRelayTypes();
				// With one relay type or none, relays are left as they are when the reservation
				// frees.
				if (relays.size() > 1) {
					deactivateRelays(relays);
				}
			}
		}
		super.notifyControlChange(reservation);
	}

	@Override
	public void dispose() {
		// Adapter listeners are removed before the superclass dispose runs.
		feedbackCache.clearListeners();
		relayCache.clearListeners();
		super.dispose();
	}

	void onTurnoutAdded(RollingStock stock) {
		// Removes the given stock from both feedback sets. Each set is written back only when
		// without returns a different instance, so an absent stock causes no property change.
		FeedbackSet2 occupancyFeedbacks = getFeedbacks();
		FeedbackSet2 updatedOccupancy = occupancyFeedbacks
				.without(stock);
		if (updatedOccupancy != occupancyFeedbacks)
			setFeedbacks(updatedOccupancy);
		BlockStateSet flocks = getBlockStates();
		BlockStateSet updatedStates = flocks.without(stock);
		if (updatedStates != flocks)
			setBlockStates(updatedStates);
	}

	void onTurnoutRemoved(RollingStock stock) {
		BlockStateSet oldStates = getBlockStates();
		// The mask is recomputed only when the stock is part of the state feedbacks. The locked
		// flag is refreshed only when the stock is part of the occupancy feedbacks.
		if (oldStates.contains(stock)) {
			updateFeedbackMask(oldStates);
		}
		FeedbackSet2 oldLocks = getFeedbacks();
		if (oldLocks.contains(stock)) {
			setFlag(oldLocks.hasLocked());
		}
	}

	@Override
	protected void fireStateChanged() {
		// The superclass announces the change first, and then the relays are set to match the new
		// state.
		super.fireStateChanged();
		applyRelayMappings(getMappings());
	}

	@Override
	protected void fireStateChanging() {
		// Before a change, every relay that the requested configuration wants active is first set
		// INACTIVE. Relays already in that state under the current configuration are left alone,
		// so only relays that must switch are interrupted.
		super.fireStateChanging();
		Mappings mappings = getMappings();
		if (mappings.isEmpty())
			return;
		// 1. Find turnout configuration by the requested state
		RelayState2 requested = mappings.getMapping(getTargetState());
		if (requested != null) {
			// 2. Find turnout configuration by the current state
			RelayState2 current = mappings.getMapping(getState());
			// 3. Iterate through pins to activate
			for (TaskLink position : requested) {
				AccessoryState desiredState = position.getTarget();
				// Relays whose requested target is not active are not touched here;
				// applyRelayMappings handles them after the change.
				if (!desiredState.isActive())
					continue;
				TaskHolder relay = position.getHolder();
				// 4. Check whether specific pin state is the same
				// compared to the current state
				if (current != null) {
					AccessoryState currentState = current
							.getRelayPosition(relay);
					if (currentState.equals(desiredState))
						continue;
				}
				relay.applyState(AccessoryState.INACTIVE);
			}
		}
	}

	@Override
	protected void fireNoChange() {
		// Even when the state does not change, the relays are re-applied so they match the current
		// configuration.
		super.fireNoChange();
		applyRelayMappings(getMappings());
	}

	void checkStateChange() {
		// Runs after the scheduled delay, so the reservation and target are checked again in case
		// the turnout was reserved or reached the target in the meantime.
		if (getReservation().isFree()) {
			StateValue target = getTargetState();
			// Ensure that turnouts will be correctly returned
			// to the initial state
			if (target.isValid() && target != getState()) {
				applyState(target);
			}
		}

	}

}
