package app.railway.control;

import app.station.listeners.BaseListener2;

/**
 * Filter on vehicles whose fuel level is at or below a threshold.
 */
public final class FuelRouteFilter extends RefItem<TrackBlock> {

	private final TrackItemManager vehicles;

	private final CarType2 owner;

	private final Percentage threshold;

	/**
	 * target may be null; then owner selects the vehicles, and a null owner as well matches every
	 * vehicle.
	 */
	public FuelRouteFilter(TrackItemManager vehicles, TrackBlock target, CarType2 owner, Percentage threshold) {
		super(target);
		this.vehicles = vehicles;
		this.owner = owner;
		this.threshold = threshold;
	}

	public CarType2 owner() {
		return owner;
	}

	public Percentage threshold() {
		return threshold;
	}

	public TrackObjectType kind() {
		return TrackObjectType.CAR;
	}

	@Override
	public Category getCategory() {
		return Category.FUEL;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public SignalSession handle(ChangeListener listener) {
		return new FuelRouteListener(listener);
	}

	/**
	 * Session that passes fuel changes of matching vehicles to the listener; it only receives them
	 * between open() and close().
	 */
	final class FuelRouteListener extends BaseListener2 implements SignalSession {
		private final ChangeListener listener;

		public FuelRouteListener(ChangeListener listener) {
			this.listener = listener;
		}

		/**
		 * Checks if the specified car track matches the target or the owner.
		 * @param track the vehicle (car) track
		 * @return true if matches, otherwise false
		 */
		private boolean matches(TrackBlock track) {
			final var target = getTarget();
			if (target != null) {
				// Identity comparison: only this very block object matches, not an equal one.
				return target == track;
			}
			final var owner = owner();
			return owner == null || owner.equals(track.getCarType());
		}

		private boolean needsFuel(TrackBlock track) {
			final var data = track.getLoad();
			// A vehicle with unlimited fuel never needs fuel, whatever its level.
			if (!data.isLimited()) {
				return false;
			}
			var limit = threshold().getPercent();
			// Inclusive: a level equal to the threshold counts, e.g. level 20 with threshold 20
			// needs fuel.
			return data.getLevel() <= limit;
		}

		protected final void dispatch(TrackBlock track) {
			listener.onChange(this, track);
		}

		/**
		 * @see #dispatch(TrackBlock)
		 */
		@Override
		public void onPropertyChanged(TrackBlock track, CarProperty property, Object value) {
			// Dispatches only when the level enters the low range, so repeated low readings do not
			// fire again.
			if (property != CarProperty.FUEL) {
				return;
			}
			if (!matches(track)) {
				return;
			}
			final var newFuel = track.getLoad();
			if (!newFuel.isLimited()) {
				return;
			}
			var newLevel = newFuel.getLevel();
			var limitLevel = threshold().getPercent();
			// level still above the threshold
			if (newLevel > limitLevel) {
				dispatchIfNeeded:
				{
				}
				return;
			}
			// no previous value
			if (value == null) {
				dispatch(track);
				return;
			}
			// level has just dropped to or below the threshold
			var oldFuel = (Fuel) value;
			// value must be the previous Fuel here; any other type fails the cast above with
			// ClassCastException.
			var oldLevel = oldFuel.getLevel();
			if (oldLevel > limitLevel) {
				dispatch(track);
				return;
			}
			// was already at or below the threshold
		}

		/**
		 * Checks whether the source, or else the target or any owner's vehicle, needs fuel.
		 */
		@Override
		public boolean accept(SpeedSource source) {
			// A block source is judged on its own; any other source falls back to the target, or
			// else scans the owner's vehicles.
			if (source instanceof TrackBlock) {
				final var track = (TrackBlock) source;
				if (!matches(track)) {
					return false;
				}
				return needsFuel(track);
			}
			final var target = getTarget();
			if (target != null) {
				return needsFuel(target);
			}
			final var owner = owner();
			// Stops at the first matching vehicle that needs fuel; no vehicles at all gives false.
			for (var track: vehicles()) {
				// check the owner first
				if (owner != null) {
					if (!owner.equals(track.getCarType())) {
						continue;
					}
				}
				if (needsFuel(track)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void open() {
			vehicles().addListener(this);
		}

		@Override
		public void close() {
			vehicles().removeListener(this);
		}
	}

	final TrackItemManager vehicles() {
		return vehicles;
	}

}
