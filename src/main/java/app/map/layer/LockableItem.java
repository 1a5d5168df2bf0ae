package app.map.layer;

import app.railway.control.DecouplerState;
import app.railway.control.DecouplerType;
import app.railway.control.ItemActions;
import app.railway.control.LayoutItem;
import app.railway.control.StateValue;

public final class LockableItem extends AccessoryPanel<ShapedItem, LayoutItem> implements SelectorItem, SelectableView<ShapedItem> {

	/** @return The connected element or {@code null} if none was set. */
	public LayoutItem getLock() {
		return getDelegate();
	}

	@Override
	public void accept(ToolContext g) {
		LayoutItem lock = getLock();
		DecouplerType type;
		DecouplerState state;
		StatusMarker reservation;

		// With no element, or outside live mode, an ON_OFF lock in state ALL is drawn without a
		// highlight.
		if (lock != null && g.getMode().isControl()) {
			type = lock.getDefinition();
			state = lockState(lock);
			reservation = lock.getReservation().isReserved() ? StatusMarker.RESERVED
				: null;
		} else {
			type = DecouplerType.ON_OFF;
			state = DecouplerState.ALL;
			reservation = null;
		}

		g.beginControl((SelectorItem)this);
		g.drawFrame(getBuilder());

		g.setDecoupler(type, state);

		if (reservation != null) {
			g.drawMarker(reservation);
		}
	}

	/** @see ControlMarker#handleInput(InputState) */
	@Override
	public boolean handleInput(InputState input) {
		// Unlike the other markers, every input is handled and consumed, not only clicks.
		LayoutItem item = getLock();

		if (item != null) {
			// A modified primary input toggles; a modified other input does nothing. Unmodified
			// input requests ACTIVE for primary and INACTIVE otherwise, but only while no
			// reservation is active.
			if (input.isModified()) {
				if (input.isPrimary()) {
					ItemActions.toggleDecoupler(item);
				}
			} else if (!item.getReservation().isReserved()) {
				item.applyState(input.isPrimary() ? DecouplerState.ACTIVE : DecouplerState.INACTIVE);
			}
		}

		return true;
	}

	/**
	 * Retrieves the effective state of an element.
	 *
	 * @param item The element or {@code null}.
	 * @return The current effective state.
	 */
	public final DecouplerState lockState(LayoutItem item) {
		if (item != null) {
			StateValue state = item.getState();

			// Any state other than the default, compared by identity, is reported as ACTIVE. Only
			// the default state is returned as itself, and only when it is a DecouplerState.
			if (state != item.getDefaultState()) {
				return DecouplerState.ACTIVE;
			}

			if (state instanceof DecouplerState) {
				return (DecouplerState)state;
			}
		}

		// A null element, or a default state that is not a DecouplerState, yields ALL.
		return DecouplerState.ALL;
	}

	/** Sets the element controller for this symbol panel. */
	public void setLock(LayoutItem control) {
		setAccessory(control);
	}

}
