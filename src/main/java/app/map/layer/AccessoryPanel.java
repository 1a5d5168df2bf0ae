package app.map.layer;

import app.map.item.Direction;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;
import app.station.listeners.ControlListener;
import app.util.Messages;

/**
 * A panel which mirrors a changing Controller instance, tracking all relevant
 * state.
 */
public abstract class AccessoryPanel<G extends Shaped, A extends Controller>
		extends SelectableBase<G>
		implements ControlMarker {
	/** Just compute the translation once. */
	private static final String STATE_KEY = Messages.translate("accessory.state");

	/** The base controller. */
	private A accessory;

	/** The listener responsible for updating this panel. */
	protected final ControlListener helper;

	/**
	 * Creates a new instance with no accessory attached.
	 */
	protected AccessoryPanel() {
		// The listener exists from construction but is registered only once setAccessory attaches
		// an accessory.
		helper = new app.map.layer.ControlListener(this);
	}

	/**
	 * Creates a new instance with a given direction.
	 * 
	 * @param border direction passed to the base panel
	 */
	protected AccessoryPanel(final Direction border) {
		super(border);
		
		helper = new app.map.layer.ControlListener(this);
	}

	/**
	 * Get the accessory which the panel is currently mirroring.
	 * 
	 * @return layout element of current interest
	 */
	public final A getDelegate() {
		return accessory;
	}

	/**
	 * The accessory was replaced. The default implementation updates the panel.
	 */
	protected void onAccessoryChanged() {
		onCancel();
	}

	/**
	 * The default implementation updates the panel.
	 */
	protected void onReset() {
		onCancel();
	}

	/**
	 * The default implementation updates the panel.
	 */
	protected void onStateChanged(final Controller connected) {
		onCancel();
	}

	/**
	 * A property of an element changed. Type references are refreshed later,
	 * other properties update the panel if {@link #needsRefresh} says so.
	 */
	protected void onElementEvent(final Controller device, final LayoutProperty property) {
		if (property.isTypeReference()) {
			// Type reference changes skip needsRefresh and never call update() here; they go
			// through execute() as a DeferredRefresh.
			execute(new DeferredRefresh(this, device));
		}
		else if (needsRefresh(property)) {
			onCancel();
		}
	}

	/**
	 * Gets whether the view needs updating. By default, we return false, meaning
	 * that changes to elements won't change the view.
	 */
	protected boolean needsRefresh(final LayoutProperty property) {
		return false;
	}

	/**
	 * An arbitrary device has changed. The default implementation just updates.
	 * 
	 * @param changed device that is changing.
	 */
	protected void onElementChanged(final Controller changed) {
		onCancel();
	}

	/**
	 * Detaches the accessory if it is the removed element.
	 */
	protected void onElementRemoved(final Controller removed) {
		// Identity check, so only the mirrored instance detaches; setAccessory(null) also
		// unregisters the listener and fires onAccessoryChanged.
		if (accessory == removed) {
			setAccessory(null);
		}
	}

	@Override
	public void close() {
		// Unlike setAccessory(null), closing unregisters the listener without calling
		// onAccessoryChanged.
		if (accessory != null) {
			accessory.removeListener(helper);
			accessory = null;
		}
		super.close();
	}

	/**
	 * Assigns the base controller this panel represents.
	 * 
	 * @param newAccessory accessory to assign
	 */
	protected final void setAccessory(final A newAccessory) {
		final A oldAccessory = accessory;
		
		// Reassigning the same instance does nothing, so there is no listener churn and no
		// callback.
		if (oldAccessory != newAccessory) {
			if (oldAccessory != null) {
				// Remove before add so the helper is never on two accessories; the callback runs
				// last, when getDelegate already returns the new one.
				oldAccessory.removeListener(helper);
			}
			accessory = newAccessory;
			if (newAccessory != null) {
				newAccessory.addListener(helper);
			}
			onAccessoryChanged();
		}
	}

	/**
	 * The default implementation updates the panel.
	 * 
	 * @param swapped swapped device.
	 */
	protected void onElementSwapped(final Controller swapped) {
		onCancel();
	}

	/**
	 * Gets the reservation of the current accessory.
	 * 
	 * @return the reservation, or {@link Reservation#INVALID} without accessory
	 */
	public final Reservation getPainter() {
		// The field is read once, so the null check and the call see the same accessory.
		final A base = accessory;
		return base != null ? base.getReservation() : Reservation.INVALID;
	}

}
