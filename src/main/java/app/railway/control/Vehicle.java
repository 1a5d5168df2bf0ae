/*
 * Declares the getters and setters for the settings also listed by TrainProperty: type, items,
 * direction change, and the repeat, reservation and reserved start counts. It also sets the owner
 * and ties these to TrainProperty and VehicleListener through Attribute2.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.RouteHost;
import app.station.listeners.VehicleListener;
import app.util.EnumBitSet;

public interface Vehicle
extends
Attribute2<TrainProperty, VehicleListener>, ObjectRegistry<RouteOption>,
Blockable {
	/**
	 * An empty set of RouteOption values, created with noneOf.
	 */
	EnumBitSet<RouteOption> OPTION_SET = EnumBitSet.noneOf(RouteOption.class);
	void setDirectionChange(DirectionChange mode);

	void setOwner(RouteHost config);

	void setItems(TrainRoute2 items);

	void setType(RouteType2 type);

	RouteType2 getType();

	TrainRoute2 getItems();

	int getRepeatCount();

	void setRepeatCount(int repeatCount);

	int getReservationCount();

	void setReservationCount(int reservationCount);

	void setReservedStartCount(int reservedStartCount);

	DirectionChange getDirectionChange();

	int getReservedStartCount();
}
