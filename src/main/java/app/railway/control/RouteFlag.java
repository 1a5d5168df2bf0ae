/*
 * Route flags with fixed numeric codes and translated labels, which can be looked up by code
 * through a map built from all constants.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum RouteFlag implements ValueEnum<RouteFlag>
{
	CRITICAL( 0, "block.critical" ),
	STRICT( 1, "route.strict" ),
	SHUNT( 2, "route.shunt" ),
	STOP_EARLY( 3, "route.stop.early" ),
	ENTER_OCCUPIED( 4, "route.enter.occupied" );

	private static final EnumValueMap<RouteFlag> lookup = EnumValueMap.of( values() );

	private final int value;
	private final String label;

	RouteFlag( int value, String label )
	{
		this.value = value;
		this.label = Messages.translate( label );
	}

	@Override
	public RouteFlag forValue( int value )
	{
		// An unknown code falls back to the receiver; e.g. CRITICAL.forValue(9) yields CRITICAL.
		return lookup.getOrDefault( value, this );
	}

	@Override
	public int getValue()
	{
		return value;
	}
}
