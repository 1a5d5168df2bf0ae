/*
 * Permission group that wraps a Block as its color; instances come only from the factories, which
 * return null for a null block.
 */
package app.railway.control;

public final class ColorChoice extends PermissionsGroup<Block,ColorChoice>
{
	private ColorChoice( Block object, GroupSide side )
	{
		super( object, side );
	}


	public static ColorChoice of( Block color )
	{
		// Defaults the side to GroupSide.BOTH.
		return of( color, GroupSide.BOTH );
	}


	public static ColorChoice of( Block color, GroupSide side )
	{
		return color != null ? new ColorChoice( color, side ) : null;
	}


	public Block getColor() {return group;}
}
