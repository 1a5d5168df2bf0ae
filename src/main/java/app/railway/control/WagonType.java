/*
 * Wagon kinds with translated labels. The named constants pass explicit message keys, while the
 * single-letter ones build theirs from their lowercased name and are marked generated.
 */
package app.railway.control;

import app.util.Messages;

public enum WagonType implements Named
{
	UNKNOWN( "unknown" ),
	COACH( "wagon.type.coach" ),
	DINING( "wagon.type.dining" ),
	LOUNGE( "wagon.type.lounge" ),
	OBSERVATION( "wagon.type.observation" ),
	SLEEPING( "wagon.type.sleeping" ),
	LUGGAGE( "wagon.type.luggage" ),
	POST( "wagon.type.post" ),
	E, F, G, H, I, K, L, O, R, S, T, U, Z;

	private final String label;
	private final boolean generated;

	private WagonType()
	{
		// E.g. Z translates the key wagon.type.z.
		this.label = Messages.translate( "wagon.type." + name().toLowerCase() );
		this.generated = true;
	}

	private WagonType( String key )
	{
		this.label = Messages.translate( key );
		this.generated = false;
	}

	public boolean hasGeneratedLabel()
	{
		return generated;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public boolean isValid()
	{
		// Only UNKNOWN is invalid.
		return this != UNKNOWN;
	}
}
