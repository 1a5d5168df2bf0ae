package app.map.layer;

import app.railway.control.ControlState;
import app.railway.control.IntersectionState;
import app.station.listeners.SignalAspectListener;

/** {@link ControlMarker} implementation for a {@link ControlState}. */
public final class SelectionItem extends BaseWidget implements ControlMarker {
	private ControlState item;
	private final SignalAspectListener stateListener;

	/** Creates a new instance. */
	public SelectionItem() {
		super();

		// One listener instance serves every connected control, so removeListener removes the same
		// object that was added.
		this.stateListener = new StateListener(this);
	}

	/** @return The connected control or {@code null} if none was set. */
	public ControlState getControl() {
		return this.item;
	}

	@Override
	public void accept(ToolContext g) {
		validate();

		// Outside live mode, or with no control, the state drawn is UNKNOWN.
		IntersectionState state = g.getMode().isControl() &&
				this.item != null ? this.item.getState() : IntersectionState.UNKNOWN;

		g.drawIntersection(this, state);
	}

	/**
	 * Changes the state of the connected control according to the input.
	 *
	 * @param event The input to handle.
	 */
	@Override
	public boolean handleInput(InputState event) {
		if (!event.isSelectEvent()) {
			return false;
		}

		ControlState control = this.item;

		if (control != null) {
			// These checks are not exclusive. A secondary modified click sets BLOCKED, then
			// MANUAL. A secondary double click sets BLOCKED, then AUTO.
			if (event.isSecondary()) {
				control.setState(IntersectionState.BLOCKED);
			}

			if (event.isModified()) {
				control.setState(IntersectionState.MANUAL);
			} else if (event.getCount() == 2) {
				control.setState(IntersectionState.AUTO);
			}
		}

		// Clicks are consumed even with no control connected.
		return true;
	}

	/**
	 * Connects the specified control to this component, listening to its state, and disconnects
	 * the previous one.
	 *
	 * @param control The control to connect or {@code null} to disconnect.
	 */
	public void setItem(ControlState control) {
		// Reconnecting the same control changes nothing and skips the repaint. The old control
		// loses the listener before the new one gains it.
		if (this.item != control) {
			if (this.item != null) {
				this.item.removeListener(this.stateListener);
			}

			this.item = control;

			if (control != null) {
				control.addListener(this.stateListener);
			}

			onCancel();
		}
	}

	/** Disconnects the currently connected control from this component. */
	@Override
	public void close() {
		if (this.item != null) {
			this.item.removeListener(this.stateListener);
			this.item = null;
		}

		super.close();
	}

	/** @see TileHolder#getDepth() */
	@Override
	public Depth getDepth() {
		return Depth.SELECTION;
	}

	/**
	 * Called from ApplyTask; a control connected meanwhile is left alone.
	 */
	void clearIfSame(ControlState control) {
		if (this.item == control) {
			setItem((ControlState)null);
		}
	}

}
