/*
 * Car lane element that watches one signal and asks a callback for a route when a car qualifies.
 * handle picks one of six LaneState sessions from the group state. Each session adds itself as a
 * listener on the signal in open and removes itself in close or on dispose. Its handler checks the
 * configured side against the signal's direction or section, filters cars through matchesLane, and
 * then calls requestRoute, which passes the session and the car to the callback. EnterState,
 * ReserveState and WaitState also remember the car they matched, and their accept reports whether
 * one is held.
 */
package app.railway.control;

import accessory.CarList;
import accessory.CarPosition;
import app.station.listeners.BaseSwitchListener;

/**
 * A car lane requests a route for cars that match its block or car type, depending on its group state.
 */
public final class CarLane extends TypedTrackElement<TrackBlock, Target> {
	/**
	 * Handles turns of the signal's car list. It takes the first visible car on the permitted side
	 * and, if that car matches, remembers it and requests a route only when the unfiltered list
	 * holds the car as reserved.
	 */
	final class EnterState extends LaneState {
		private volatile TrackBlock entering;

		public EnterState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleTurn(Target signal, CarList unfiltered) {
			GroupSide side = getMode();
			CarList cars = signal.getBlock();
			if (side.isBoth() || (side == cars.getDirection())) {
				CarPosition position = cars.firstVisible();
				if (position != null) {
					TrackBlock car = position.getCar();
					if (matchesLane(car)) {
						// The car is remembered even when no route is requested, so accept stays
						// true while the car is present.
						this.entering = car;
						CarPosition item1 = unfiltered.findItem(car);
						if ((item1 != null) && item1.isReserved()) {
							requestRoute(car);
						}
						return;
					}
				}
			}
			// Reached on any mismatch (wrong side, no visible car or a car that does not match),
			// so the remembered car is cleared and accept turns false.
			this.entering = null;
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return entering != null;
		}
	}

	/**
	 * Watches the first car of the signal's list. A reserved matching car is remembered, and a
	 * route is requested for it only while the unfiltered list does not show it as visible.
	 */
	final class ReserveState extends LaneState {
		private volatile TrackBlock reserving;

		public ReserveState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleTurn(Target signal, CarList unfiltered) {
			GroupSide side = getMode();
			CarList cars = signal.getBlock();
			if (side.isBoth() || (side == cars.getDirection())) {
				CarPosition item = cars.getFirst();
				if ((item != null) && item.isReserved()) {
					TrackBlock car = item.getCar();
					if (matchesLane(car)) {
						this.reserving = car;
						if (!unfiltered.containsVisible(car)) {
							requestRoute(car);
						}
						return;
					}
				}
			}
			this.reserving = null;
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return reserving != null;
		}
	}

	/**
	 * Scans the signal's safety spans for the first elapsed span whose block matches. That block
	 * is remembered and routed unless the unfiltered set holds an elapsed span for the same key.
	 */
	final class WaitState extends LaneState {
		private volatile TrackBlock waiting;

		public WaitState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleSignal(Target signal, SpanSet unfiltered) {
			GroupSide side = getMode();
			if (side.isBoth() || (side == signal.getSection())) {
				SpanSet spans = signal.getSafety();
				for (Span span : spans) {
					if (span.hasElapsed()) {
						TrackBlock block = span.getItem();
						if (matchesLane(block)) {
							this.waiting = block;
							Span full = unfiltered.findByKey(block);
							// A missing span in the unfiltered set counts the same as one that has
							// not elapsed, so both cases lead to a request.
							if ((full == null) || !full.hasElapsed()) {
								requestRoute(block);
							}
							// Only the first matching elapsed span is handled, and any later spans
							// are ignored.
							return;
						}
					}
				}
			}
			this.waiting = null;
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return waiting != null;
		}
	}

	/**
	 * Unlike WaitState, this walks every elapsed span of the unfiltered set and requests a route
	 * for each matching block that has no span in the signal's safety set. It keeps no car, so
	 * accept is always false.
	 */
	final class ReadyState extends LaneState {
		public ReadyState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleSignal(Target signal, SpanSet unfiltered) {
			GroupSide side = getMode();
			if (side.isBoth() || (side == signal.getSection())) {
				SpanSet spans = unfiltered;
				for (Span span : spans) {
					if (span.hasElapsed()) {
						TrackBlock block = span.getItem();
						if (matchesLane(block)) {
							SpanSet safety = signal.getSafety();
							Span current = safety.findByKey(block);
							if (current == null) {
								requestRoute(block);
							}
						}
					}
				}
			}
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return false;
		}
	}

	/**
	 * Acts on state changes for the given side once the neighbouring edge's stop is known. It
	 * picks the configured car, or the last car when none is configured, and routes that car only
	 * when its length is exactly zero.
	 */
	final class LeaveState extends LaneState {
		public LeaveState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleState(Target signal, GroupSide side) {
			if ((side.isBoth() || (side == signal.getSection())) && !RouteUtil.getNeighbourEdge(signal, side).isStopUnknown()) {
				CarList cars = signal.getBlock();
				TrackBlock block = getTarget();
				CarPosition item;
				if (block != null) {
					item = cars.findItem(block);
				} else {
					item = cars.getLast();
				}
				if (item != null) {
					TrackBlock car = item.getCar();
					if (car.getLength() == 0f) {
						if (matchesLane(car)) {
							requestRoute(car);
						}
					}
				}
			}
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return false;
		}
	}

	/**
	 * Handles turns only when the lane side also covers the list's direction. The last car must be
	 * unreserved in the unfiltered list and either absent from or reserved in the signal's own
	 * list before a matching car gets a route.
	 */
	final class ReleaseState extends LaneState {
		public ReleaseState(ChangeListener callback) {
			super(callback);
		}

		@Override
		public void handleTurn(Target signal, CarList unfiltered) {
			GroupSide side = getMode();
			CarList cars = unfiltered;
			GroupSide direction = cars.getDirection();
			if ((side.isBoth() || (side == signal.getSection())) && side.covers(direction)) {
				CarPosition item = cars.getLast();
				if ((item != null) && !item.isReserved()) {
					TrackBlock car = item.getCar();
					CarList cars2 = signal.getBlock();
					CarPosition item2 = cars2.findItem(car);
					if ((item2 == null) || item2.isReserved()) {
						if (matchesLane(car)) {
							requestRoute(car);
						}
					}
				}
			}
		}

		@Override
		public final boolean accept(SpeedSource element) {
			return false;
		}
	}

	/**
	 * Shared base of the sessions. It keeps the callback, applies the lane filter and handles
	 * listener registration on the lane's signal.
	 */
	abstract class LaneState extends BaseSwitchListener implements SignalSession {
		private final ChangeListener callback;

		public LaneState(ChangeListener callback) {
			this.callback = callback;
		}

		/**
		 * A configured target car is matched by identity and overrides the type check. Otherwise a
		 * null type accepts any car, and a set type must equal the car's type.
		 */
		protected final boolean matchesLane(TrackBlock car) {
			TrackBlock only = getTarget();
			if (only != null) {
				return (only == car);
			}
			// OK if type is not given.
			CarType2 type = getAction();
			return (type == null) || type.equals(car.getCarType());
		}

		protected final void requestRoute(TrackBlock car) {
			callback.onChange(this, car);
		}

		/**
		 * A lane without a signal opens and closes without registering anything.
		 */
		@Override
		public final void open() {
			Target signal = getElement();
			if (signal != null) {
				signal.addListener(this);
			}
		}

		@Override
		public final void close() {
			Target signal = getElement();
			if (signal != null) {
				signal.removeListener(this);
			}
		}

		/**
		 * Listeners are only ever added to Target signals in open, and the cast here depends on
		 * that.
		 */
		@Override
		public final void notifyDisposed(Attribute2 signal) {
			((Target) signal).removeListener(this);
		}
	}

	/**
	 * Accepted car type, where null accepts any type when no single car is set.
	 */
	private final CarType2 action;

	/**
	 * Create car lane element.
	 * 
	 * @param counter
	 *            - the only accepted car (<code>null</code> accepts cars by type).
	 * @param action
	 *            - the accepted car type (<code>null</code> accepts any).
	 * @param signal
	 *            - the signal the lane listens to (<code>null</code> disables).
	 * @param side
	 *            - the allowed side of a two way track route.
	 * @param type
	 *            - the car order state.
	 */
	public CarLane(TrackBlock counter, CarType2 action, Target signal, GroupSide side, GroupState type) {
		// The target car, signal, side and group state are held by the superclass and read back
		// through getTarget, getElement, getMode and getType.
		super(counter, signal, side, type);
		this.action = action;
	}

	@Override
	public Category getCategory() {
		return Category.LANE;
	}

	@Override
	public SignalSession handle(ChangeListener callback) {
		LaneState session;
		GroupState type = getType();
		// Each listed group state maps to one session, and any other state yields null, so callers
		// get no session for it.
		switch (type) {
		case RELEASE:
			session = new ReleaseState(callback);
			break;
		case LEAVE:
			session = new LeaveState(callback);
			break;
		case READY:
			session = new ReadyState(callback);
			break;
		case WAIT:
			session = new WaitState(callback);
			break;
		case RESERVE:
			session = new ReserveState(callback);
			break;
		case ENTER:
			session = new EnterState(callback);
			break;
		default:
			session = null;
			break;
		}
		return session;
	}

	public boolean isSameLane(CarLane lane) {
		// Types are compared by identity rather than equals, so two equal but distinct type
		// objects make the lanes differ.
		return (CarLane.this.isSameAs(lane)) && (action == lane.action);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (CarLane.class != other.getClass())) {
			return false;
		}
		CarLane lane = (CarLane) other;
		return isSameLane(lane);
	}

	public CarType2 getAction() {
		return action;
	}

	@Override
	public int hashCode() {
		int hc = super.hashCode();
		// Mixes in the type's hash with the usual multiplier of 31, and a null type contributes 0.
		return 31 * hc + (action == null ? 0 : action.hashCode());
	}

	@Override
	public String toString() {
		Target element = getElement();
		String signalName = element != null ? element.getName() : "-";
		return "Car lane='" + signalName + "', state=" + getType();
	}
}
