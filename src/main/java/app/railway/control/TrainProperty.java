package app.railway.control;

import app.util.EnumBitSet;

/**
 * An enumeration of train properties.
 */
public enum TrainProperty implements NamedProperty {
	/** The name of the train. */
	NAME(String.class),
	/** The description of the train. */
	DESCRIPTION(String.class),
	/** The comment of the train. */
	COMMENT(String.class),
	/** The identifier of the train. */
	ID(ElementId.class),
	/** The train options. */
	OPTIONS(EnumBitSet.class, RouteOption.class),
	/** The active flag. */
	ACTIVE(Boolean.class),
	/** The train type. */
	TYPE(RouteType2.class),
	/** The repeat count of the train. */
	REPEAT_COUNT(Integer.class),
	/** The reservation count of the train. */
	RESERVATION_COUNT(Integer.class),
	/** The reserved start count. */
	RESERVED_START_COUNT(Integer.class),
	/** The direction change mode. */
	DIRECTION_CHANGE(DirectionChange.class),
	/** The item list. */
	ITEMS(TrainRoute2.class)
	;
	/** The value class. */
	private final Class<?> valueClass;
	/** The element class of the property. */
	private final Class<?> elementClass;
	/**
	 * Constructor.
	 * @param valueClass the value (and element) class
	 */
	private TrainProperty(Class<?> valueClass) {
		// Single-class constants use the value class as their element class too.
		this(valueClass, valueClass);
	}
	/**
	 * Constructor.
	 * @param valueClass the type of the value
	 * @param elementClass the type of the element
	 */
	private TrainProperty(Class<?> valueClass, Class<?> elementClass) {
		// OPTIONS passes two classes: its value is an EnumBitSet whose elements are RouteOption.
		this.valueClass = valueClass;
		this.elementClass = elementClass;
	}
	@Override
	public boolean isName() {
		// NAME and ID are the only constants reported as name and identifier.
		return this == NAME;
	}
	@Override
	public boolean isId() {
		return this == ID;
	}
	@Override
	public Class<?> getElementType() {
		return this.elementClass;
	}
	@Override
	public Class<?> getValueType() {
		return this.valueClass;
	}
}
