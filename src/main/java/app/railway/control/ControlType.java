package app.railway.control;

import app.util.EnumBitSet;
import app.util.EnumValueMap;
import app.util.Messages;
import app.util.NamedValue;

/** Enumeration type for input types. */
public enum ControlType implements NamedValue<ControlType> {
	/** Unknown control type. */
	UNKNOWN(0, ""),
	/** Vehicle control. */
	VEHICLES(1, Messages.translate("interface.control.type.vehicles")),
	/** Accessory control. */
	ACCESSORIES(2, Messages.translate("interface.control.type.accessories")),
	/** Feedback control. */
	FEEDBACKS(3, Messages.translate("interface.control.type.feedbacks")),
	/** Booster control. */
	BOOSTERS(4, Messages.translate("interface.control.type.boosters")),
	/**
	 * The semicolon after the trailing comma ends the constant list.
	 */
	;
	/* Basic/traditional control types for manual input. */
	public static final EnumBitSet<ControlType> BASIC_TYPES = EnumBitSet.of(
			VEHICLES, ACCESSORIES, FEEDBACKS);
	/* All control types for manual input. */
	public static final EnumBitSet<ControlType> ALL_TYPES = EnumBitSet.of(
			VEHICLES, ACCESSORIES, FEEDBACKS, BOOSTERS);
	/**
	 * The enum value map.
	 */
	private static final EnumValueMap<ControlType> BY_VALUE = EnumValueMap.of(values());
	/**
	 * Find the enum value with the given parameter.
	 * @param value the numeric value
	 * @return the enum value or UNKNOWN if not found.
	 */
	public static ControlType fromValue(int value) {
		// Unknown values always map to UNKNOWN, whatever the receiver is. BASIC_TYPES excludes
		// BOOSTERS and UNKNOWN, while ALL_TYPES excludes only UNKNOWN.
		return BY_VALUE.getOrDefault(value, UNKNOWN);
	}
	
	/**
	 * The numeric value.
	 */
	private final int value;
	/** The displayed name. */
	private final String displayName;
	/**
	 * Constructor.
	 * @param value the value.
	 * @param displayName the matching name
	 */
	private ControlType(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}
	@Override
	public ControlType forValue(int value) {
		return fromValue(value);
	}
	@Override
	public int getValue() {
		return value;
	}
	@Override
	public String toString() {
		// Display names are translated once, when the enum is initialized.
		return displayName;
	}
	/** @return is a feedback control. */
	public boolean isFeedbacks() {
		return this == FEEDBACKS;
	}
	/** @return is a accessory control. */
	public boolean isAccessories() {
		return this == ACCESSORIES;
	}
}
