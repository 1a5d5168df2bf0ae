/*
 * Lists the typed properties of a track segment. Each constant is paired with the class of its
 * value and the class of its elements. Through NamedProperty, callers use it to type-check values
 * and to recognise the name and id properties.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum SegmentProperty implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	/**
	 * OPTIONS is an EnumBitSet of LaneType; every other constant uses its value class as element
	 * class.
	 */
	OPTIONS(EnumBitSet.class, LaneType.class),
	INTERFACE(InterfaceSlot.class),
	ACTIVE(Boolean.class),
	TYPE(SegmentType.class),
	LENGTH(Float.class),
	DIRECTION(LaneDirection.class),
	MAX_COUNT(Integer.class),
	WEIGHT(Integer.class),
	WAIT(WaitingChance.class),
	FEEDBACKS(FeedbackSet.class),
	NEXT_SIDE_INFO(LaneSideInfo.class),
	PREV_SIDE_INFO(LaneSideInfo.class),
	DYNAMIC_SPEED(Float.class);

	private final Class<?> valueType;
	private final Class<?> elementType;
	
	private SegmentProperty(Class<?> valueType) {
		// In the single-class form the element type defaults to the value type.
		this(valueType, valueType);
	}

	private SegmentProperty(Class<?> valueType, Class<?> elementType) {
		this.valueType = valueType;
		this.elementType = elementType;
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
		return elementType;
	}

	@Override
	public Class<?> getValueType() {
		return valueType;
	}

}
