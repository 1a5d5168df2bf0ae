/*
 * Tile that shows a Trajectory's sound state through a SoundType model. setNode and element swaps
 * copy the item's motion into the model. accept resolves which state to paint and adds a marker
 * when the item is reserved. handleInput either releases a reservation or toggles sound.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.Controller;
import app.railway.control.ItemActions;
import app.railway.control.SoundState;
import app.railway.control.SoundType;
import app.railway.control.StateValue;
import app.railway.control.Trajectory;

public final class ModeWidget extends AccessoryPanel<Shaped, Trajectory> {

	//
	//
	//

	/** The rendering aspect */
	private SoundType model;

	/**
	 * Create for given sound type.
	 *
	 * @param model sound type
	 */
	public ModeWidget(final SoundType model) {
		super(Direction.NONE);
		this.model = model;
	}

	/**
	 * The service instance.
	 *
	 * @return item or NULL
	 */
	public final Trajectory getNode() {
		//
		return getDelegate();
	}

	/** Determine state to show (from item) */
	public final SoundState resolveMode(final Trajectory item) {
		// A null item gives ALL. A state that differs from the target gives PAUSE. A settled state
		// that is not a SoundState also falls through to ALL.
		if (item != null) {
			StateValue state = item.getState();
			// state differs from the target: show pause
			if (state != item.getTargetState())
				return SoundState.PAUSE;
			//
			if (state instanceof SoundState)
				return (SoundState) state;
		}
		return SoundState.ALL;
	}

	@Override
	public void accept(final ToolContext context) {
		//
		final Trajectory item = getNode();
		//
		final SoundState state;
		StatusMarker highlight = null;
		// Outside control mode, or with no item, the widget paints ALL with no marker; only a
		// reserved item in control mode gets the RESERVED marker.
		if (item != null && context.getMode().isControl()) {
			state = resolveMode(item);
			if (item.getReservation().isReserved())
				highlight = StatusMarker.RESERVED;
		} else {
			state = SoundState.ALL;
		}
		//
		validate();
		context.fillRect(this);
		//
		context.setSoundType(model, state);
		if (highlight != null)
			context.drawMarker(highlight);
	}

	/**
	 * Only single clicks count. Secondary plus primary releases the reservation, and any other
	 * single click toggles sound with the secondary flag. Every single click returns true, even
	 * when no node is set.
	 */
	@Override
	public boolean handleInput(final InputState state) {
		//
		if (!state.isSingleCount()) return false;

		final Trajectory node = getNode();
		if (node != null) {
			final boolean self = state.isSecondary();
			if (self && state.isPrimary())
				node.setReservation(node.getReservation().release());
			else
				ItemActions.toggleSound(node, self);
		}
		return true;
	}

	/** Point to an item and take over its sound type. */
	public final void setNode(final Trajectory item) {
		//
		if (item != null) model = item.getMotion();
		//
		setAccessory(item);
	}

	/**
	 * An identity check: only a swap of the very controller this widget shows updates the model
	 * and calls onCancel.
	 */
	@Override
	protected final void onElementSwapped(final Controller ctrl) {
		//
		final Trajectory item = getNode();
		if (item == ctrl) {
			model = item.getMotion();
			onCancel();
		}
	}
}
