/*
 * Weakly referenced item of a Controller that also carries an extra item type.
 */
package app.railway.control;

public abstract class SignalBase extends WeakRefItem<Controller>
{
	private final ItemType extra;

	public SignalBase( Controller owner, ItemType extra, int lot )
	{
		super( owner, lot );

		this.extra = extra;
	}

	public final ItemType getExtra() {return extra;}
}
