package accessory;

import app.railway.control.Direction;
import app.railway.control.Wagon;

/**
 * <p> Class {@code WagonRef} references a wagon and its direction</p>
 */
public final class WagonRef extends VehicleRef<Wagon> {

	/**
	 * Private; instances are made through the create methods, which default to FORWARD.
	 */
	private WagonRef(Wagon wagon, Direction direction) {
		super(wagon, direction);
	}

	public static WagonRef create(Wagon wagon) {
		return create(wagon, Direction.FORWARD);
	}

	public static WagonRef create(Wagon wagon, Direction direction) {
		return new WagonRef(wagon, direction);
	}

	@Override
	public float getSpeedFor(Direction dir) {
		// A wagon reports its maximum speed whatever the direction.
		return this.vehicle.getSpeed3();
	}

	/**
	 * Returns the wagon
	 *
	 * @return the Wagon
	 */
	public Wagon getWagon() {
		return this.vehicle;
	}

	@Override
	public Category getType() {
		return Category.WAGON;
	}

	/**
	 * Returns a new vehicle info with inverted direction
	 *
	 * @return the new information
	 */
	@Override
	public WagonInfo reversed() {
		// A new reference to the same wagon with the direction flipped; the original is left
		// unchanged.
		return new WagonRef(this.vehicle, this.direction.reverse());
	}
}
