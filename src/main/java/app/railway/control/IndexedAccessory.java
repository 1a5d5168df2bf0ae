/*
 * Signal entry that ties an accessory controller and an index to a StateValue. Equality adds that
 * state to the inherited comparison, and the reported type is decoded from the inherited extra
 * value, not from the state.
 */
package app.railway.control;

public final class IndexedAccessory extends SignalBase {
	private final StateValue accessoryState;

	public IndexedAccessory(final Controller controller, final StateValue accessoryState, final int index) {
		// Reading the state's type for the base constructor needs a non-null state.
		super(controller, accessoryState.getType(), index);
		this.accessoryState = accessoryState;
	}

	public boolean sameAs(final IndexedAccessory other) {
		return super.sameAs(other) && accessoryState.equals(other.accessoryState);
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.ACCESSORY;
	}

	@Override
	final public ActionType getType() {
		// Decodes getExtra into an ActionType on each call.
		return ActionType.fromValue(getExtra());
	}

	@Override
	final public boolean equals(final Object object) {
		if (this == object) {
			return true;
		} else if (object == null || this.getClass() != object.getClass()) {
			return false;
		} else {
			final IndexedAccessory that = (IndexedAccessory) object;
			return this.sameAs(that);
		}
	}

	final public StateValue getAccessoryState() {
		return accessoryState;
	}

	@Override
	final public int hashCode() {
		// Adds the state hash to the inherited one, mirroring sameAs so that equal entries hash
		// alike.
		int result = super.hashCode();
		result = 31 * result + accessoryState.hashCode();
		return result;
	}
}
