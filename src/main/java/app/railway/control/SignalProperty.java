/*
 * Signal properties, each naming the Java type of its value and of its elements.
 */
package app.railway.control;

import app.util.EnumBitSet;

public enum SignalProperty implements NamedProperty
{
	NAME( String.class ),
	DESCRIPTION( String.class ),
	COMMENT( String.class ),
	ID( ElementId.class ),
	/**
	 * Only OPTIONS differs: its value is an EnumBitSet whose elements are IntersectionStatus
	 * values.
	 */
	OPTIONS( EnumBitSet.class, IntersectionStatus.class ),
	TYPE( ItemKind.class ),
	LANES( IntersectionLanes.class ),
	TRANSITION_TIME(Integer.class);

	private final Class<?> valueType;
	private final Class<?> optionType;

	private SignalProperty( Class<?> type )
	{
		// Single-type properties use the same class for value and element.
		this( type, type );
	}

	private SignalProperty( Class<?> valueType, Class<?> optionType )
	{
		this.valueType = valueType;
		this.optionType = optionType;
	}

	@Override
	public boolean isName() {return this == NAME;}

	@Override
	public boolean isId() {return this == ID;}

	@Override
	public Class<?> getElementType() {return optionType;}

	@Override
	public Class<?> getValueType() {return valueType;}
}
