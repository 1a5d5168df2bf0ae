/*
 * Describes where a train should go: a RouteStatus mode, a GroupSide, a position in meters (NaN
 * when unknown), an optional reference vehicle and route options. Objects are immutable. The
 * with... and as... methods return this when nothing would change and a new object otherwise.
 * toDistance turns a distance in the default unit into a meter position relative to the lead
 * locomotive's cargo position, and getDistance and distanceOn reverse that conversion.
 */
package app.railway.control;

import accessory.LocomotiveItem;
import accessory.VehicleRef;
import app.util.Comparisons;
import app.util.LengthUnit;
import app.util.Preconditions;

public final class TrainTarget {

	/**
	 * The factories reject a null train, so every instance has one.
	 */
	private final Segment train;
	private final RouteStatus mode;
	private final GroupSide location;

	/**
	 * Position along the track; NaN when no position is known.
	 */
	private final double position;

	private final RollingStock reference;

	private final TrackRoute options;

	private TrainTarget(Segment train, RouteStatus mode, GroupSide location, double position, RollingStock reference, TrackRoute options) {
		this.train = train;
		this.mode = mode;
		this.location = location;
		this.position = position;
		this.reference = reference;
		this.options = options;

	}

	public static double toDistance(Segment train, float distance) {

		// NaN in gives NaN out. Without a lead, the plain converted distance is returned.
		if (Float.isNaN(distance))
			return Double.NaN;

		double result = LengthUnit.DEFAULT.toMeters(distance);

		LocomotiveItem vr = train.getConsist().getLead();
		if (vr == null)
			return result;

		Locomotive2 loco = vr.getEngine();
		// An inactive lead locomotive leaves the position unknown.
		if (!loco.isActive())
			return Double.NaN;

		double totalLength = loco.getCargo().getPosition();

		// Forward moves ahead of the cargo position, backward moves behind it. With 5 m and a
		// cargo position of 100, forward gives 105 and backward gives 95.
		if (loco.getStatus().isBackward()) {
			result = totalLength - result;
		} else {
			result = totalLength + result;
		}

		return result;
	}

	public static TrainTarget releasing(Segment train, GroupSide location) {
		Preconditions.checkNotNull("train", train);
		// Releasing, route and shunt targets start with no position, no reference and empty
		// options.
		return new TrainTarget(train, RouteStatus.RELEASING, location, Double.NaN, null, TrackRoute.EMPTY);
	}

	public static TrainTarget control(Segment train, GroupSide location, double position, RollingStock reference) {
		Preconditions.checkNotNull("train", train);
		return new TrainTarget(train, RouteStatus.CONTROL, location, position, reference, TrackRoute.EMPTY);
	}

	public static TrainTarget control(Segment train, GroupSide location, float distance) {
		return control(train, location, distance, TrackRoute.EMPTY);
	}

	public static TrainTarget control(Segment train, GroupSide location, float distance, TrackRoute options) {
		Preconditions.checkNotNull("train", train);

		double position = toDistance(train, distance);
		return new TrainTarget(train, RouteStatus.CONTROL, location, position, null, options);
	}

	public static TrainTarget of(Segment train, RouteStatus mode, GroupSide location, double position, RollingStock reference, TrackRoute options) {
		Preconditions.checkNotNull("train", train);

		return new TrainTarget(train, mode, location, position, reference, options);
	}

	public static TrainTarget route(Segment train, GroupSide location) {
		Preconditions.checkNotNull("train", train);
		return new TrainTarget(train, RouteStatus.ROUTE, location, Double.NaN, null, TrackRoute.EMPTY);
	}

	public static TrainTarget shunt(Segment train, GroupSide location) {
		Preconditions.checkNotNull("train", train);
		return new TrainTarget(train, RouteStatus.SHUNT, location, Double.NaN, null, TrackRoute.EMPTY);
	}

	public float distanceOn(LocomotiveItem vr) {

		double result = this.position;

		if (Double.isNaN(result))
			return Float.NaN;

		// A null vehicle leaves the stored position as it is. Otherwise this undoes toDistance for
		// that vehicle: forward 105 gives 5 and backward 95 gives 5, both converted back to the
		// default unit.
		if (vr != null) {
			Locomotive2 loco = vr.getEngine();

			if (!loco.isActive())
				return Float.NaN;

			double totalLength = loco.getCargo().getPosition();

			if (loco.getStatus().isBackward()) {
				result = totalLength - result;
			} else {
				result = result - totalLength;
			}
		}

		return LengthUnit.M.convert(LengthUnit.DEFAULT, (float) result);
	}

	public GroupSide getLocation() {
		return location;
	}

	public TrainTarget withPosition(double position, RollingStock reference) {
		if (this.reference == reference && Comparisons.equalsDouble(this.position, position))
			return this;

		return new TrainTarget(train, mode, location, position, reference, options);
	}

	public TrainTarget withOffset(float minDistance) {

		// The side is always flipped and the reference is cleared.
		GroupSide location = this.location.opposite();
		double position;

		float d;
		// The assignment to d happens only when minDistance is a positive number. A missing
		// current distance also gives NaN.
		if (Float.isNaN(minDistance) || minDistance <= 0 || Float.isNaN(d = this.getDistance())) {
			position = Double.NaN;
		} else {
			// The offset is minDistance minus the current distance plus the train length, so 10 -
			// 4 + 20 gives 26 before conversion by toDistance.
			float delta = (minDistance - d) + train.getLength();
			position = toDistance(train, delta);
		}

		return new TrainTarget(train, mode, location, position, null, options);
	}

	public TrainTarget withReference(RollingStock reference) {
		if (this.reference == reference)
			return this;

		return new TrainTarget(train, mode, location, position, reference, options);
	}
	
	public TrainTarget withOptions(TrackRoute options) {
		// Returns this when the current options hold the same items in the same order as the given
		// ones. Otherwise the given options replace the current ones rather than being merged.
		if(this.options.contentEquals(options))
			return this;
		
		return new TrainTarget(train, mode, location, position, reference, options);
	}

	public TrainTarget withTarget(GroupSide location, double position, RollingStock reference) {
		// This returns this only when the mode is already a control mode and the reference and
		// position both match, with two NaN positions counting as equal. Otherwise the result is a
		// CONTROL target.
		if (mode.isControl() && this.reference == reference && Comparisons.equalsDouble(this.position, position))
			return this;

		return new TrainTarget(train, RouteStatus.CONTROL, location, position, reference, options);
	}

	public TrainTarget withMode(RouteStatus mode, float distance) {
		double position = this.position;

		// A missing position stays missing. A position is kept only when both the current mode and
		// the new mode are control modes.
		if (!Double.isNaN(position)) {
			if (isMoving() && mode.isControl()) {
				VehicleRef vr = train.getConsist().getLead();

				// The train length is added before conversion. With a distance of 3 and a length
				// of 7, 10 is converted to meters and then added or subtracted depending on the
				// lead's adjusted direction.
				double d = LengthUnit.DEFAULT.toMeters(distance + train.getLength());
				if (vr != null) {
					if (vr.adjustDirection(train.getDirection()).isBackward()) {
						position -= d;
					} else {
						position += d;
					}
				} else {
					// Without a lead, the position becomes the shift minus the old position.
					position = d - position;
				}
			} else {
				position = Double.NaN;
			}
		}

		// The side is always flipped and the reference is dropped.
		return new TrainTarget(train, mode, location.opposite(), position, null, options);
	}

	public boolean isAt(GroupSide location) {
		// This only matches route or shunt targets.
		return mode.isRouteOrShunt() && this.location == location;
	}

	public boolean isOnSameLocation(TrainTarget target) {
		return location.isOpposite(target.getLocation());
	}

	public RollingStock getReference() {
		return reference;
	}

	public double getPosition() {
		return position;
	}

	public float getDistance() {

		double result = this.position;

		if (Double.isNaN(result))
			return Float.NaN;

		Segment train = this.train;

		LocomotiveItem vr = train.getConsist().getLead();
		if (vr != null) {
			Locomotive2 loco = vr.getEngine();
			if (!loco.isActive())
				return Float.NaN;

			double totalLength = loco.getCargo().getPosition();

			if (loco.getStatus().isBackward()) {
				result = totalLength - result;
			} else {
				result = result - totalLength;
			}
		}

		return LengthUnit.M.convert(LengthUnit.DEFAULT, (float) result);
	}

	public RouteStatus getMode() {
		return mode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj == null || TrainTarget.class != obj.getClass())
			return false;

		TrainTarget other = (TrainTarget) obj;

		// Two NaN positions count as equal. Options must hold the same items in the same order.
		return this.mode == other.mode && this.train == other.train && this.location == other.location && Comparisons.equalsDouble(this.position, other.position) && this.reference == other.reference && this.options.contentEquals(other.options);
	}

	public TrackRoute getOptions() {
		return options;
	}

	public Segment getTrain() {
		return train;
	}

	public boolean isMoving() {
		return mode.isControl();
	}

	@Override
	public int hashCode() {
		// Hashing the mode alone agrees with equals, because equal targets always share the same
		// mode.
		return mode.hashCode();
	}

	public boolean hasPosition() {
		return Double.isNaN(position) == false;
	}

	public boolean isActive() {
		// Control and releasing targets count as active, while isControlled covers route and
		// shunt.
		return mode.isControl() || mode.isReleasing();
	}

	public boolean isControlled() {
		return mode.isRouteOrShunt();
	}

	public TrainTarget asReleasing() {
		if (this.mode == RouteStatus.RELEASING)
			return this;

		// The options are kept, while the position and reference are dropped. The releasing
		// factory instead starts with empty options.
		return new TrainTarget(train, RouteStatus.RELEASING, location, Double.NaN, null, options);
	}

	public TrainTarget withoutOptions() {
		
		// Here the check is isEmpty, while withOptions compares contents.
		if(this.options.isEmpty())
			return this;
		
		return new TrainTarget(this.train, this.mode, this.location, this.position, this.reference, TrackRoute.EMPTY);
	}

	@Override
	public String toString() {
		return mode + (train != null ? " by '" + train + "' in direction " + location : "");
	}
}
