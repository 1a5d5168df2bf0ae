/*
 * Decoupler modes, each with a translated label and an ordered list of DecouplerState values from
 * which the constructor builds a StateMapping. The order of the states decides which output index
 * each one drives, so ON_OFF and PULSE list the same two states in opposite order.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;

/** Decoupler hardware mode: NONE / ON_OFF / PULSE. */
public enum DecouplerType implements StateProvider {

	NONE(Messages.translate("accessory.state.none"), DecouplerState.NONE),
	ON_OFF(Messages.translate("decoupler.type.onoff"), DecouplerState.INACTIVE, DecouplerState.ACTIVE),
	PULSE(Messages.translate("decoupler.type.pulse"), DecouplerState.ACTIVE, DecouplerState.INACTIVE);

	private final String label;
	private final ImmutableList2<DecouplerState> states;
	private final StateMapping actions;

	private DecouplerType(String label, DecouplerState ... states) {
		this.label = label;
		this.states = ImmutableList2.of(states);
		final int count = this.states.size();
		// each state gets the output index equal to its position
		PinGroup[] st = new PinGroup[count];
		for (int i = 0; i < count; i++) {
			// ON_OFF gives INACTIVE index 0 and ACTIVE index 1. PULSE gives ACTIVE index 0 and
			// INACTIVE index 1. NONE gets a single group at index 0.
			st[i] = new PinGroup(this.states.get(i), true, new int[] { i });
		}
		this.actions = StateMapping.of(ItemType.DECOUPLER, st);
	}

	public boolean isPulse() {
		return this == PULSE;
	}

	@Override
	public String toString() {
		return label;
	}

	// StateProvider

	@Override
	public StateMapping getStateMapping() {
		return actions;
	}
}
