/*
 * Enumerates accessory properties for the NamedProperty contract, each tied to a value class and
 * an element class; the one-argument constructor uses the same class for both, so the two differ
 * only for OPTIONS.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum AccessoryProperty implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	/**
	 * The only property whose element type differs from its value type. The value is an EnumBitSet
	 * holding BoosterType elements.
	 */
	OPTIONS(EnumBitSet.class, BoosterType.class),
	INTERFACE(InterfaceSlot.class),
	ADDRESS(Address.class),
	TYPE(BoosterType2.class),
	RELAY(TaskHolder.class),
	FEEDBACK(RollingStock.class),
	LIMITS(BoosterLimits.class);

	private final Class<?> rawClass;
	private final Class<?> valueClass;

	AccessoryProperty(final Class<?> rawClass) {
		this(rawClass, rawClass);
	}

	/**
	 * getValueType returns rawClass and getElementType returns valueClass, so for OPTIONS the
	 * value type is EnumBitSet and the element type is BoosterType.
	 */
	AccessoryProperty(final Class<?> rawClass, final Class<?> valueClass) {
		this.rawClass = rawClass;
		this.valueClass = valueClass;
	}

	@Override
	public boolean isName() {
		// Only NAME answers true here, and only ID answers true to isId.
		return this == NAME;
	}

	@Override
	public boolean isId() {
		return this == ID;
	}

	@Override
	public Class<?> getElementType() {
		return valueClass;
	}

	@Override
	public Class<?> getValueType() {
		return rawClass;
	}
}
