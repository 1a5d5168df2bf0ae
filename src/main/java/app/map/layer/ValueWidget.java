/*
 * Shows one Train's station state and lets clicks change it. setValue moves a ListenerAdapter2
 * from the old train to the new one and calls onCancel. accept draws the train's state in control
 * mode, or UNKNOWN otherwise. close detaches the listener and clears the train.
 */
package app.map.layer;

import app.railway.control.StationState;
import app.railway.control.Train;
import app.railway.control.StationProperty;
import app.station.listeners.StationListener;

/**
 *  Shows the state of a train.
 */
public final class ValueWidget extends BaseWidget implements ControlMarker {
	//

	private final StationListener<Train, StationProperty> listener;

	/** Item to update state from (on events) */
	private Train item;

	/** Create. */
	public ValueWidget() {
		super();
		this.listener = new ListenerAdapter2(this);
	}

	public Train getDelegate() {
		//
		return item;
	}

	@Override
	public void accept(final ToolContext context) {
		//
		validate();
		//
		StationState state;
		final Train train = getDelegate();
		if (context.getMode().isControl() && train != null) {
			//
			state = train.getState();
		} else {
			state = StationState.UNKNOWN;
		}

		context.drawStation(this, state);
	}

	/**
	 * Specify the item to view.
	 *
	 * @param item to expose
	 */
	public void setValue(final Train item) {
		//
		final Train prev = this.item;
		// Setting the train already shown does nothing, so the listener is not registered twice.
		if (prev != item) {
			//
			if (prev != null) prev.removeListener(listener);
			//
			this.item = item;
			if (item != null) item.addListener(listener);
			//
			onCancel();
		}
	}

	@Override
	public boolean handleInput(final InputState state) {
		//
		if (!state.isSelectEvent()) return false;

		// The three checks are independent and later ones overwrite earlier ones: a primary double
		// click sets FINISH, then NORMAL, and ends NORMAL; primary plus secondary ends PASS.
		final Train item = getDelegate();
		if (item != null) {
			if (state.isPrimary()) item.setState(StationState.FINISH);
			if (state.isSecondary()) item.setState(StationState.PASS);
			if (state.getCount() == 2) item.setState(StationState.NORMAL);
		}
		return true;
	}

	/** Current train has disappeared? Hide info! */
	void onValueRemoved(final Train item) {
		//
		if (this.item == item) setValue(null);
	}

	@Override
	public void close() {
		//
		final Train item = this.item;
		if (item != null) {
			//
			item.removeListener(listener);
			this.item = null;
		}
		//
		super.close();
	}

	/**
	 * Drawn at SELECTION depth.
	 */
	@Override
	public Depth getDepth() {
		//
		return Depth.SELECTION;
	}
}
