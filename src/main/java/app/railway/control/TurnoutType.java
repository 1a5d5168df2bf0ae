/*
 * Enumerates turnout and crossing types, each with a translated display name, a code for storage
 * and the ordered list of states it supports. The constructor builds pin mappings from those
 * states, and getStateMapping exposes the first of them. fromCode turns a stored code back into a
 * type by prefix. The query methods group the constants into four crossings and two slips, with
 * NONE as the only invalid type.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;

/**
 * Describes physical combination of turnout positions
 * and the respective path mappings<br>
 *
 */
public enum TurnoutType implements StateProvider {
	/**
	 * NONE keeps an untranslated name and a single STRAIGHT state.
	 */
	NONE("None", "none", TurnoutState.STRAIGHT),
	LEFT(Messages.translate("turnout.type.left"), "left",
			TurnoutState.STRAIGHT, TurnoutState.DIVERGING),
	RIGHT(Messages.translate("turnout.type.right"), "right",
			TurnoutState.STRAIGHT, TurnoutState.DIVERGING),
	Y_TYPE(Messages.translate("turnout.type.y-type"), "y-type",
			TurnoutState.DIVERGE_UPPER, TurnoutState.DIVERGE_LOWER),
	THREE_WAY(Messages.translate("turnout.type.three-way"), "three-way",
			TurnoutState.STRAIGHT, TurnoutState.DIVERGE_LOWER, TurnoutState.DIVERGE_UPPER),
	CROSS(Messages.translate("turnout.type.cross"), "cross",
			TurnoutState.STRAIGHT, TurnoutState.DIVERGING),
	CROSS_FIXED(Messages.translate("turnout.type.cross.fixed"), "cross-fixed",
			TurnoutState.CROSS_STRAIGHT, TurnoutState.CROSS_DIVERGING),
	SINGLE_SLIP(Messages.translate("turnout.type.cross.slip.single"), "cross-single-slip",
			TurnoutState.CROSS_STRAIGHT, TurnoutState.CROSS_DIVERGING, TurnoutState.SLIP_FIRST),
	DOUBLE_SLIP(Messages.translate("turnout.type.cross.slip.double"), "cross-double-slip",
			TurnoutState.CROSS_STRAIGHT, TurnoutState.CROSS_DIVERGING, TurnoutState.SLIP_FIRST, TurnoutState.SLIP_SECOND);

	private final String displayName;
	private final String code;
	private final ImmutableList2<TurnoutState> types;
	private final StateMapping straightPaths;
	private final StateMapping divergingPaths;
	/**
	 * @param typeName - displayable type name
	 * @param types - supported positions
	 */
	TurnoutType(String typeName, String code, TurnoutState...types) {
		this.displayName = typeName;
		this.code = code;
		this.types = ImmutableList2.of(types);
		int n = this.types.size();
		PinGroup[] groups1 = new PinGroup[n];
		StateMapping mask;
		// Two or fewer states map to their list index as a single pin, so LEFT gives STRAIGHT pin
		// 0 and DIVERGING pin 1, and both mappings are the same object. Larger types take each
		// state's own pin path for the first mapping. For the second, they take pin 0 for reversed
		// states and pin 1 otherwise.
		if (n <= 2) {
			for (int i = 0; i < n; i++) {
				groups1[i] = new PinGroup(this.types.get(i), true, new int[]{i});
			}
			straightPaths = StateMapping.of(ItemType.TURNOUT, groups1);
			mask = straightPaths;
		} else {
			PinGroup[] groups2 = new PinGroup[n];
			for (int i = 0; i < n; i++) {
				TurnoutState state = this.types.get(i);
				groups1[i] = new PinGroup(state, true, state.getPinPath());
				groups2[i] = new PinGroup(state, true, new int[]{state.isReversed() ? 0 : 1});
			}
			straightPaths = StateMapping.of(ItemType.TURNOUT, groups1);
			mask = StateMapping.of(ItemType.TURNOUT, groups2);
		}
		this.divergingPaths = mask;
	}

	/**
	 * Matches by prefix in this order: left, right, three or both, y, then cross. Under cross,
	 * only the exact fixed and slip codes select their types, and any other cross prefix gives
	 * CROSS. Null or unmatched codes, such as none, give NONE.
	 */
	public static TurnoutType fromCode(String code) {
		if (code != null) {
			if (code.startsWith("left")) return LEFT;
			if (code.startsWith("right")) return RIGHT;
			if (code.startsWith("three") || code.startsWith("both")) return THREE_WAY;
			if (code.startsWith("y")) return Y_TYPE;
			if (code.startsWith("cross")) {
				if (code.equals(CROSS_FIXED.code)) return CROSS_FIXED;
				if (code.equals(SINGLE_SLIP.code)) return SINGLE_SLIP;
				if (code.equals(DOUBLE_SLIP.code)) return DOUBLE_SLIP;
				return CROSS;
			}
		}
		return NONE;
	}

	public boolean isCrossing() {
		return this == CROSS || this == CROSS_FIXED
				|| this == SINGLE_SLIP || this == DOUBLE_SLIP;
	}

	public boolean isPlainCross() {
		return this == CROSS;
	}

	public boolean isSlip() {
		return this == SINGLE_SLIP || this == DOUBLE_SLIP;
	}

	/**
	 * Returns states which are valid for the turnout.
	 *
	 * @return set of turnout states
	 */
	public ImmutableList2<TurnoutState> getStates() {
		return types;
	}
	
	public boolean isValid() {
		return this != NONE;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return displayName;
	}

	@Override
	public StateMapping getStateMapping() {
		return straightPaths;
	}
}
