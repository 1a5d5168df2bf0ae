/*
 * Relay that fits its initial state, state mapping and current state to the new relay type's
 * states when the type changes, before listeners are told.
 */
package accessory;

import app.railway.control.AccessoryState;
import app.railway.control.LayoutProperty;
import app.railway.control.RelayType;
import app.util.ImmutableList2;

public final class RelayItem extends RelayItem2 {

	public RelayItem(final String name, final String id, final AccessoryState initial, final RelayType task) {
		super(name, id, initial, task);
	}

	private void refreshRelay(final RelayType oldTask) {
		final RelayType newTask = getTask();
		final ImmutableList2<AccessoryState> newStates = newTask.getStates();
		// A state the new type lacks falls back to the type's first state.
		if (!newStates.contains(getInitialState())) {
			setProperty(LayoutProperty.INITIAL_STATE, newStates.first());
		}
		// Identity check: only a mapping that is still the old type's own follows the new type,
		// and any other mapping is kept.
		if (getStateMapping() == oldTask.getStateMapping()) {
			setStateMapping(newTask.getStateMapping());
		}
		if (!newStates.contains(getState())) {
			updateStates(newStates.first());
		}
	}

	@Override
	protected final void firePropertyChanged(final LayoutProperty property, final Object value) {
		// The value is used as the old relay type, and getTask() supplies the new one.
		if (property == LayoutProperty.RELAY_TYPE) {
			refreshRelay((RelayType) value);
		}
		super.firePropertyChanged(property, value);
	}

}
