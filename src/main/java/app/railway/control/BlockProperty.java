/*
 * Enumerates block properties for the NamedProperty contract, each tied to a value class and an
 * element class that differ only for OPTIONS, an EnumBitSet holding ActionType2 elements.
 */
package app.railway.control;

import app.util.EnumBitSet;

public enum BlockProperty implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	OPTIONS(EnumBitSet.class, ActionType2.class),
	ACTIVE(Boolean.class),
	CONDITION(SignalHandler.class),
	ITEMS(ActionItems.class);

	private final Class<?> rawClass;
	private final Class<?> valueClass;

	BlockProperty(final Class<?> rawClass) {
		this(rawClass, rawClass);
	}

	BlockProperty(final Class<?> rawClass, final Class<?> valueClass) {
		this.rawClass = rawClass;
		this.valueClass = valueClass;
	}

	@Override
	public boolean isName() {
		return this == NAME;
	}

	@Override
	public boolean isId() {
		return this == ID;
	}

	/**
	 * Only ACTIVE answers true, as NAME and ID do for isName and isId.
	 */
	final public boolean isActive() {
		return this == ACTIVE;
	}

	@Override
	public Class<?> getElementType() {
		return valueClass;
	}

	@Override
	public Class<?> getValueType() {
		// Returns rawClass, while getElementType returns valueClass; for OPTIONS these are
		// EnumBitSet and ActionType2.
		return rawClass;
	}
}
