package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

/**
 *	Specification with an owner, an optional linked element and a step kind.
 */
public abstract class SignalSpec<L extends Attribute2<?,?>,P extends Attribute2<?,?>> extends WeakRefItem<L>
{
	/**
	 * The linked element is kept as its slot, so getLinked resolves the current object on each
	 * call. It is null when nothing was linked.
	 */
	private final Slot<P> linkedRef;
	private final RouteStep kind;

	protected SignalSpec( L owner, P linked, RouteStep kind, int lot )
	{
		super( owner, lot );

		this.linkedRef = linked != null ? (Slot<P>)(Slot)linked.getProfile() : null;
		this.kind = kind;
	}


	protected boolean equalsSpec( SignalSpec<?,?> other )
	{
			// The owner and lot are compared by the base class.
			return super.sameAs( other )
				&& Comparisons.equalObjects( this.linkedRef, other.linkedRef )
				&& this.kind == other.kind;
	}


	public final RouteStep getKind() {return kind;}


	public final P getLinked() {return linkedRef != null ? linkedRef.get() : null;}


	@Override
	public int hashCode()
	{
		int h = super.hashCode()*31;

		h += linkedRef != null ? linkedRef.hashCode() : 0;
		// kind must not be null, or hashCode throws.
		h = 31*h + kind.hashCode();

		return h;
	}
}
