/*
 * Station kinds, each with a translated label and the set of block types it links to; e.g. SHADOW
 * links STATION and SIDING, and OTHER links four types.
 */
package app.railway.control;

import app.util.ImmutableSet;
import app.util.Messages;

public enum StationType2
{
	SHADOW( Messages.translate( "station.type.shadow" ), BlockType.STATION, BlockType.SIDING ),
	PASSENGERS( Messages.translate( "station.type.passengers" ), BlockType.STATION ),
	CARGO( Messages.translate( "station.type.cargo" ), BlockType.SIDING ),
	SHED( Messages.translate( "station.type.shed" ), BlockType.SIDING ),
	OTHER( Messages.translate( "station.type.other" ), BlockType.STATION, BlockType.SIDING, BlockType.FREE, BlockType.SHUNT );

	private final String label;
	private final ImmutableSet<BlockType> linkedTypes;

	StationType2( String label, BlockType ... linkedTypes )
	{
		this.label = label;
		// The varargs array is copied into an immutable set, so a repeated type is kept once.
		this.linkedTypes = ImmutableSet.copyOfArray( linkedTypes );
	}


	@Override
	public String toString() {return label;}
}
