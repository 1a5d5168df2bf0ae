/*
 * Pairs an accessory controller with the StateValue it is expected to show, and hands out sessions
 * that report when that controller reaches that state. The inherited component supplies the
 * controller through getTarget and the type, which is taken from the state; equality and hashing
 * add the state on top of the inherited comparison. A session registers as a listener on the
 * current controller when opened, calls its ChangeListener with itself and a null second argument
 * when onAdded delivers a controller whose state equals the wanted one, and is unregistered by
 * close or by a removal callback.
 */
package app.railway.control;

import app.station.listeners.BaseStationListener;

public final class AccessoryTarget extends TypedComponent {
	private final StateValue state;

	public AccessoryTarget(final Controller controller, final StateValue state) {
		// The component type is read from the state, so the state must be non-null at
		// construction.
		super(controller, state.getType());
		this.state = state;
	}

	@Override
	public SignalSession handle(ChangeListener listener) {
		return new AccessoryStateSession(listener);
	}

	@Override
	public Category getCategory() {
		return Category.fromType(getType());
	}

	/**
	 * Two targets match only when the inherited check passes and their states are equal; equals
	 * delegates here after an exact class check.
	 */
	final public boolean sameAs(final AccessoryTarget other) {
		return super.sameAs(other) && state.equals(other.state);
	}

	@Override
	final public boolean isActive() {
		// Active follows the inherited getTarget lookup and turns false whenever it returns null.
		return getTarget() != null;
	}

	final public StateValue getState() {
		return state;
	}

	@Override
	final public boolean equals(final Object object) {
		if (this == object) {
			return true;
		} else if (object == null || this.getClass() != object.getClass()) {
			return false;
		} else {
			final AccessoryTarget that = (AccessoryTarget) object;
			return this.sameAs(that);
		}
	}

	@Override
	final public int hashCode() {
		// Mixes the state into the inherited hash with the usual 31 multiplier, mirroring equals,
		// which adds the state to the inherited comparison.
		int result = super.hashCode();
		result = 31 * result + state.hashCode();
		return result;
	}

	@Override
	public String toString() {
		final Controller controller = getTarget();
		final StringBuilder result = new StringBuilder();
		// A missing controller prints as a dash, e.g. "Accessory '-', state=..." followed by the
		// state.
		result.append("Accessory '").append(controller != null ? controller.getName() : "-").append("'");
		result.append(", state=").append(state);
		return result.toString();
	}

	final class AccessoryStateSession extends BaseStationListener implements SignalSession {
		private final ChangeListener callback;

		public AccessoryStateSession(final ChangeListener callback) {
			this.callback = callback;
		}

		@Override
		public void onAdded(Controller controller) {
			if (controller.getState().equals(AccessoryTarget.this.getState())) {
				callback.onChange(this, null);
			}
		}

		@Override
		public void notifyDisposed(Attribute2 properties) {
			// The cast fails for anything that is not a Controller. Any attribute change detaches
			// the session, because onRemoved removes the listener.
			onRemoved((Controller) properties);
		}

		@Override
		public boolean accept(SpeedSource source) {
			final Controller controller = AccessoryTarget.this.getTarget();

			// The argument is ignored; the answer is whether the current controller already shows
			// the wanted state, and false when there is no controller.
			return controller != null && controller.getState().equals(AccessoryTarget.this.getState());
		}

		@Override
		public void open() {
			final Controller controller = AccessoryTarget.this.getTarget();
			// When getTarget yields null, open registers nothing.
			if (controller != null) {
				controller.addListener(this);
			}
		}

		@Override
		public void onRemoved(final Controller controller) {
			// Detaches only from the controller passed in; close instead detaches from whatever
			// getTarget returns at that time.
			controller.removeListener(this);
		}

		@Override
		public void close() {
			final Controller controller = AccessoryTarget.this.getTarget();
			if (controller != null) {
				controller.removeListener(this);
			}
		}
	}
}
