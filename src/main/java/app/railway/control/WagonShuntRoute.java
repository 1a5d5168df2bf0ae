/*
 * Placed item bound to a Wagon that reports the WAGON_SHUNT action and the WAGON object kind.
 */
package app.railway.control;

/**
 * Wagon shunting action bound to a wagon
 * 
 *
 */
public final class WagonShuntRoute extends PlacedItem<Wagon> {

	public WagonShuntRoute(Wagon object, ScheduledValue data, int address) {
		super(object, data, address);
	}

	@Override
	public ActionType getType() {
		return ActionType.WAGON_SHUNT;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.WAGON;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Only objects of exactly this class can compare equal; the inherited sameAs decides the
		// rest.
		if (getClass() != obj.getClass()) { return false; }
		return this.sameAs((WagonShuntRoute) obj);
	}
}
