/*
 * Named attributes, each tied to the class of its value and, for collection-like values, the class
 * of its elements.
 */
package app.railway.control;

import app.util.EnumBitSet;

/**
 * List of possible attributes.
 * By natural ordering, the attribute NAME comes first.
 */
public enum Attribute implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	/**
	 * The value is a bit set whose elements are TrainTypeOption values.
	 */
	OPTIONS(EnumBitSet.class, TrainTypeOption.class),
	ACTIVE(Boolean.class),
	MAX_SPEED(Float.class),
	RESERVATION_COUNT(Integer.class),
	PERMISSIONS(ItemFilter.class);

	private final Class<?> primaryType, secondaryType;

	/**
	 * Single-type attributes use the same class as both value and element type.
	 */
	private Attribute(Class<?> autoType) {
		this(autoType, autoType);
	}

	private Attribute(Class<?> primaryType, Class<?> secondaryType) {
		this.primaryType = primaryType;
		this.secondaryType = secondaryType;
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
		return secondaryType;
	}

	@Override
	public Class<?> getValueType() {
		return primaryType;
	}

}
