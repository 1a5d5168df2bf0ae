/*
 * Occupancy aimed at a single car, holding the car through its profile slot together with a flag
 * marking the target as ignored.
 */
package app.railway.control;

import app.util.Slot;

public final class CarTarget extends Occupancy {

	/**
	 * Shared flagged target with an empty car slot. ofFlagged returns it for a null car.
	 */
	public static final CarTarget DEFAULT = new CarTarget(null, true);

	private final Slot<TrackBlock> holder;
	private final boolean ignored;

	private CarTarget(final TrackBlock car, final boolean ignored) {
		// Keeps the car's profile slot rather than the car, so getCar reads the slot's current
		// content.
		this.holder = car == null ? Slot.empty(TrackBlock.class) : car.getProfile();
		this.ignored = ignored;
	}

	/**
	 * of maps null to Occupancy.none() and builds unflagged targets. ofFlagged maps null to
	 * DEFAULT and builds flagged ones.
	 */
	public static Occupancy of(final TrackBlock car) {
		return car == null ? Occupancy.none() : new CarTarget(car, false);
	}

	public static Occupancy ofFlagged(final TrackBlock car) {
		return car == null ? DEFAULT : new CarTarget(car, true);
	}

	@Override
	public Kind getKind() {
		return Kind.CAR;
	}

	public TrackBlock getCar() {
		return holder.get();
	}

	public String getCarName() {
		final NamedItem object = getCar();
		return object == null ? null : object.getName();
	}

	public boolean isIgnored() {
		return ignored;
	}
}
