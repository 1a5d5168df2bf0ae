/*
 * Properties an element exposes, each with the class of its value and of its element or editor.
 * The one-argument constructor uses the value class for both, so only OPTIONS differs: an
 * EnumBitSet value whose element type is RouteKind.
 */
package app.railway.control;

import app.util.EnumBitSet;

public enum PropertyKey implements NamedProperty {
	
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class),
	OPTIONS(EnumBitSet.class,RouteKind.class),
	ACTIVE(Boolean.class),
	REPEAT_COUNT(Integer.class),
	ITEMS(CarRoute2.class);
	private final Class<?>	valueType;
	private final Class<?>	editorType;

	private PropertyKey(Class<?> valueType) {
		this(valueType,valueType);
	}

	private PropertyKey(Class<?> valueType, Class<?> editorType) {
		
		this.valueType	= valueType;
		this.editorType = editorType;
	}
	
	@Override
	public Class<?> getElementType() {
		
		return	editorType;
	}
	@Override
	public Class<?> getValueType() {
		
		return	valueType;
	}
	@Override
	public boolean isId() {

		return	this == ID;
	}

	@Override
	public boolean isName() {

		return	this == NAME;
	}
}
