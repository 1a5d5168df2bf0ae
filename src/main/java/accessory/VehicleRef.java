/*
 * Pairs a vehicle with a fixed orientation: most getters delegate to the vehicle, and
 * adjustDirection reverses a direction whenever the stored orientation is backward. Two refs are
 * equal only for the same class, the same vehicle reference and the same direction.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.FeedbackOffsets;
import app.railway.control.ItemFilter;
import app.railway.control.Session;
import app.railway.control.Side;
import app.railway.control.Gauge;
import train.net.protocol.ProtocolAddress;

/**
 * <p> Class {@code VehicleRef} references a vehicle and its direction</p>
 */
public abstract class VehicleRef<V extends Session> implements WagonInfo {
	protected final V vehicle;
	protected final Direction direction;

	protected VehicleRef(V vehicle, Direction direction) {
		this.vehicle = vehicle;
		this.direction = direction;
	}

	@Override
	public final Side getPosition() {
		return this.vehicle.getSpeed2();
	}

	public final Gauge getGauge() {
		return this.vehicle.getGauge();
	}

	public final Direction getAdjustedDirection() {
		return this.adjustDirection(this.vehicle.getStatus());
	}

	@Override
	public final Direction getDirection() {
		return this.direction;
	}

	public final V getVehicle() {
		return this.vehicle;
	}

	public final Direction adjustDirection(Direction value) {
		// Example: stored BACKWARD and vehicle status FORWARD give FORWARD.reverse(); stored
		// FORWARD returns the value as is.
		return this.direction.isBackward() ? value.reverse() : value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Comparing classes keeps refs of different subclasses unequal even for the same vehicle
		// and direction.
		if (this.getClass() != o.getClass()) {
			return false;
		}

		VehicleRef other = (VehicleRef) o;
		// The vehicle is compared by reference, not by equals.
		return (this.vehicle == other.vehicle) && (this.direction == other.direction);
	}

	@Override
	public final float getLength() {
		return this.vehicle.getLength();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Mixes vehicle and direction hashes with factor 31; a null vehicle or direction makes
		// this throw.
		int hash = 31 + this.vehicle.hashCode();
		return (31 * hash) + this.direction.hashCode();
	}

	@Override
	public final ItemFilter getFilter() {
		return this.vehicle.getFilter();
	}

	@Override
	public final ProtocolAddress getProtocolAddress() {
		return this.vehicle.getController();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getType() + ": " + this.vehicle.getName() + ", dir=" + this.direction;
	}

	@Override
	public final FeedbackOffsets getFeedbackOffsets() {
		return vehicle.getEndPosition();
	}
}
