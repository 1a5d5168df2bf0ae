/*
 * Base signal handler whose default handle returns no session; NULL_HANDLER is one shared
 * NullTrigger.
 */
package app.railway.control;

public abstract class SignalHandler
{
	public static final SignalHandler NULL_HANDLER = new NullTrigger();

	public SignalSession handle( ChangeListener listener )
	{
		return null;
	}

	public abstract Category getCategory();

	public abstract boolean isActive();
}
