package app.railway.control;

import app.station.listeners.EmptyLocListener;

/**
 * The feedback source with the expected feedback value.
 */
public final class Feedback extends RefItem<RollingStock> {
	/** The expected feedback. */
	private final Change change;
	/**
	 * Constructor.
	 * @param target the target rolling stock
	 * @param change the expected feedback value
	 */
	public Feedback(RollingStock target, Change change) {
		super(target);
		
		this.change = change;
	}
	@Override
	public SignalSession handle(ChangeListener callback) {
		return new FeedbackListener(callback);
	}
	@Override
	public Category getCategory() {
		return Category.FEEDBACK;
	}

	/**
	 * Check if the other object is functionally the same.
	 * @param other the other object
	 * @return true if same
	 */
	public boolean sameAs(Feedback other) {
		// Two feedbacks are functionally the same when the base item matches and the expected
		// changes are equal.
		return super.sameAs(other)
			&& change.equals(other.change);
	}
	/** @return true if the target is not null. */
	@Override
	public boolean isActive() {
		return getTarget() != null;
	}
	/** @return the expected feedback value */
	public Change getChange() {
		return change;
	}
	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
		if (Feedback.class == obj.getClass()) {
			return sameAs((Feedback)obj);
		}
		return false;
	}
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + change.hashCode();
	}
	@Override
	public String toString() {
		RollingStock o = getTarget();
		return "Feedback '" + (o != null ? o.getName() : "-") + "', " + change;
	}
	/** A listener for a feedback source. */
	final class FeedbackListener extends EmptyLocListener implements SignalSession {
		/** The callback. */
		private final ChangeListener callback;
		/**
		 * Constructor.
		 * @param callback the callback to use
		 */
		public FeedbackListener(ChangeListener callback) {
			super();
			this.callback = callback;
		}
		@Override
		public void onStateChanged(RollingStock bc, TimedValue rc) {
			// The callback fires only on a matching value. It gets the car when the stock's group
			// is a CarTarget, otherwise null.
			if (getChange().matches(rc)) {
				Occupancy gc = bc.getGroup();
				if (gc instanceof CarTarget) {
					callback.onChange(this, ((CarTarget)gc).getCar());
				} else {
					callback.onChange(this, null);
				}
			}
		}
		@Override
		public boolean accept(SpeedSource input) {
			RollingStock bc = getTarget();
			// The input is not used. The target's previous state is checked against the expected
			// change, and the result is false when there is no target.
			return bc != null && getChange().matches(bc.getPreviousState());
		}
		@Override
		public void open() {
			// open and close attach and detach only when a target exists, so they must be called
			// as a pair.
			RollingStock bc = getTarget();
			if (bc != null) {
				bc.addListener(this);
			}
		}
		@Override
		public void close() {
			RollingStock bc = getTarget();
			if (bc != null) {
				bc.removeListener(this);
			}
		}
		@Override
		public void onRemoved(RollingStock bc) {
			// When the stock is removed, the listener detaches itself from it.
			bc.removeListener(this);
		}
	}
}
