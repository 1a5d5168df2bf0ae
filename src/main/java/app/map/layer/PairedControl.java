package app.map.layer;

import app.railway.control.Controller;

/**
 * An accessory panel that also listens to a second controller
 * of the same type.
 */
public abstract class PairedControl<G extends Shaped, A extends Controller>
		extends AccessoryPanel<G, A>
{
	/** A controller of the same type as the delegate. */
	private A pair;

	protected PairedControl()
	{
	}

	/**
	 * Return the paired controller.
	 *
	 * @return the pair, or {@code null}
	 */
	public final A getPair()
	{
		return pair;
	}

	@Override
	protected final void onElementRemoved(Controller item)
	{
		// The delegate is checked first; a controller that is both delegate and pair only clears
		// the delegate.
		if (getDelegate() == item)
			setAccessory(null);
		else if (getPair() == item)
			setPair(null);
	}

	@Override
	public void close()
	{
		if (pair != null)
		{
			// The pair's listener is removed before the base close runs.
			pair.removeListener(helper);
			pair = null;
		}

		super.close();
	}

	/**
	 * Set the paired controller.
	 *
	 * @param control the new pair, or {@code null}
	 */
	protected final void setPair(A control)
	{
		// Same-instance calls do nothing, so the listener is never added twice and no extra
		// notification is sent.
		if (pair != control)
		{
			// Stop listening to the old pair
			if (pair != null)
				pair.removeListener(helper);

			this.pair = control;

			// Start listening to the new pair
			if (control != null)
				control.addListener(helper);

			// Tells the renderer the tile changed.
			onDone();
		}
	}
}
