/*
 * Names each station attribute together with the class of its value and the class of that value's
 * elements, which getValueType and getElementType report. The one-argument constructor uses the
 * same class for both, so the two differ only where the two-argument form is used. isName and isId
 * pick out NAME and ID.
 */
package app.railway.control;

import app.flow.path.RouteOrder;
import app.util.EnumBitSet;

public enum StationProperty implements NamedProperty {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	/**
	 * The only constant with distinct classes: its value is an EnumBitSet whose elements are
	 * StationType values.
	 */
	OPTIONS(EnumBitSet.class, StationType.class),
	TYPE(StationType2.class),
	SELECTION(RouteOrder.class),
	THRESHOLD(Integer.class),
	BLOCKS(StationBlocks.class),
	TRAIN_TYPES(StationTrainTypes.class)
	;
	private final Class<?> valueClass;
	private final Class<?> elementClass;
	private StationProperty(Class<?> valueClass) {
		this(valueClass, valueClass);
	}
	private StationProperty(Class<?> valueClass, Class<?> elementClass) {
		this.valueClass = valueClass;
		this.elementClass = elementClass;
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
		return this.elementClass;
	}
	@Override
	public Class<?> getValueType() {
		return this.valueClass;
	}
}
