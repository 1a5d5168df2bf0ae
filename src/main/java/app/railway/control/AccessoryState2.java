/*
 * Value type for accessory states: four shared constants, plus new instances for any other
 * integer. fromValue maps raw integers back to the constants where it can. equals, hashCode and
 * matches all compare only the integer value.
 */
package app.railway.control;

import app.util.Messages;
import app.util.TextFormatter;

/**
 * Possible states of accessories: all, none (no accessory item), off, on
 * or any other value
 * 
 *
 */
public final class AccessoryState2 implements StateValue {

	public static final AccessoryState2 ALL = new AccessoryState2(-2, Messages.translate("accessory.state.all"));
	public static final AccessoryState2 NONE = new AccessoryState2(0, Messages.translate("accessory.state.none"));
	public static final AccessoryState2 OFF = new AccessoryState2(0, Messages.translate("light.state.off"));
	/**
	 * Integer.MAX_VALUE >> 1 is 1073741823, the value that fromValue maps back to ON.
	 */
	public static final AccessoryState2 ON = new AccessoryState2(Integer.MAX_VALUE >> 1, Messages.translate("light.state.on"));

	private final int value;
	private final String label;

	private AccessoryState2(int value, String label) {
		this.value = value;
		this.label = label;
	}

	public static AccessoryState2 fromValue(int value) {
		// Zero is not negative, so it returns OFF rather than NONE, although both constants hold
		// 0. Negative values other than -2 return NONE.
		if (value < 0) { return (value == -2) ? ALL : NONE; }
		if (value == OFF.value) { return OFF; }
		if (value == ON.value) { return ON; }
		// Any other value gets a new instance labeled "-" on every call.
		return new AccessoryState2(value, "-");
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	public String getLabel() {
		return label;
	}

	public boolean isAll() {
		return this == ALL;
	}

	/**
	 * True for ON and for any positive custom value; false for ALL, NONE and OFF.
	 */
	public boolean isActive() {
		return value > 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		AccessoryState2 other = (AccessoryState2) obj;
		if (value != other.value) { return false; }
		return true;
	}

	@Override
	public ItemType getType() {
		return ItemType.LIGHT;
	}

	// StateValue

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public boolean matches(StateValue another) {
		return another instanceof AccessoryState2 && value == ((AccessoryState2) another).value;
	}

	@Override
	public int hashCode() {
		return getValue();
	}

	@Override
	public boolean isValid() {
		// ALL, at -2, is the only constant that fails this check.
		return value >= 0;
	}

	@Override
	public String name() {
		return TextFormatter.toHexLong(value, 4, "#");
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
