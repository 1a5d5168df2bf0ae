/*
 * Placed locomotive item reporting a shunt action type and a locomotive kind.
 */
package app.railway.control;

public final class ShuntLocomotive extends PlacedItem<Locomotive2> {

	public ShuntLocomotive(Locomotive2 locomotive, ScheduledValue value, int index) {
		super(locomotive, value, index);
	}

	@Override
	public ActionType getType() {
		return ActionType.LOCOMOTIVE_SHUNT;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.LOCOMOTIVE;
	}

	@Override
	public boolean equals(Object other) {
		// Equal to itself or to another ShuntLocomotive for which sameAs holds; null or any other
		// class gives false.
		return this == other ? true : other != null
				&& other.getClass() == ShuntLocomotive.class
				? sameAs((ShuntLocomotive) other) : false;
	}

}
