/*
 * Lists the editable properties of an item, each paired with a Java value type and an element
 * type. Most properties use one class for both. OPTIONS is an EnumBitSet whose elements are
 * FeedbackPolarity values.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum ItemProperty implements NamedProperty {

	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	OPTIONS(EnumBitSet.class, FeedbackPolarity.class),
	INTERFACE(InterfaceSlot.class),
	ADDRESS(Address.class),
	TYPE(FeedbackType.class),
	LENGTH(Float.class),
	DELAY(DelayTimes.class),
;
	private final Class<?> javaType;
	private final Class<?> valueType;

	private ItemProperty(final Class<?> type) {
		// Single-class properties use the same type for value and element.
		this(type, type);
	}

	private ItemProperty(final Class<?> type, final Class<?> valueType) {
		this.javaType = type;
		this.valueType = valueType;
	}

	@Override
	public boolean isName() {
		return this == NAME;
	}

	@Override
	public boolean isId() {
		return this == ID;
	}

	@Override
	public Class<?> getElementType() {
		return valueType;
	}

	/**
	 * Note that the fields are crossed over: getValueType returns the first constructor argument
	 * (javaType) and getElementType returns the second (valueType).
	 */
	@Override
	public Class<?> getValueType() {
		return javaType;
	}
}
