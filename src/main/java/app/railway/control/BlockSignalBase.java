/*
 * Abstract base for feedback items that link a RouteController to a Block and always report the
 * BLOCK category.
 */
package app.railway.control;

public abstract class BlockSignalBase<T extends RouteController> extends BaseFeedback<T,Block>
{
	protected BlockSignalBase( T owner, Block linked, Permission type, int lot )
	{
		super( owner, linked, type, lot );
	}

	@Override
	public final boolean equals( Object obj )
	{
		// Identity is equal and null or a different runtime class is unequal; otherwise the
		// overload taking BlockSignalBase decides, so two subclasses never compare equal.
		return obj == this ? true :
			obj == null || getClass() != obj.getClass() ? false :
			equals( (BlockSignalBase<?>)obj );
	}

	@Override
	public final TrackObjectType getCategory()
	{
		return TrackObjectType.BLOCK;
	}
}
