/*
 * Locomotive kinds, each with a translated label that toString returns; isValid holds for every
 * kind.
 */
package app.railway.control;

import app.util.Messages;

public enum LocomotiveType implements Named
{
	/**
	 * Labels are translated once, when the enum is initialised.
	 */
	STEAM( Messages.translate( "locomotive.type.steam" ) ),
	DIESEL( Messages.translate( "locomotive.type.diesel" ) ),
	ELECTRIC( Messages.translate( "locomotive.type.electric" ) ),
	MISC( Messages.translate( "locomotive.type.misc" ) );

	private final String label;

	private LocomotiveType( String label )
	{
		this.label = label;
	}

	public boolean isMisc()
	{
		return this == MISC;
	}


	public boolean isElectric()
	{
		return this == ELECTRIC;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}
}
