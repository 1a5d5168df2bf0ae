package app.railway.control;

/**
 * The action that sets an accessory to a state (action types TURNOUT_STATE .. CROSSING_STATE,
 * picked by the accessory type of the state). Read by app.adapter.Source.readActionItem.
 */
public final class AccessoryStateAction extends SignalBase {

	private final StateValue state;

	public AccessoryStateAction(Controller accessory, StateValue state, int delay) {
		super(accessory, state.getType(), delay);
		this.state = state;
	}

	public StateValue getState() {
		return state;
	}

	@Override
	public ActionType getType() {
		return ActionType.fromValue(getExtra());
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.ACCESSORY;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || AccessoryStateAction.class != obj.getClass()) {
			return false;
		}
		final AccessoryStateAction other = (AccessoryStateAction) obj;
		return sameAs(other) && state.matches(other.state);
	}
}
