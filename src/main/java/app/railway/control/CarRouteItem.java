/*
 * Signal spec for car routes that passes its arguments to SignalSpec unchanged and fixes the
 * action type and kind.
 */
package app.railway.control;

public final class CarRouteItem extends SignalSpec<TrackBlock, Platform>{

	public CarRouteItem(TrackBlock decoder, Platform accessoryState, RouteStep module, int index) {

		super(decoder, accessoryState, module, index);
	}
	
	@Override
	public ActionType getType() {
		
		return	 ActionType.CAR_ROUTE;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.CAR;
	}

	@Override
	public boolean equals(Object other) {
		
		// Equal only to an object of exactly this class whose spec matches by equalsSpec.
		return	this == other
				||	other != null
					&&	CarRouteItem.class == other.getClass() && equalsSpec((CarRouteItem)other);
	}
}
