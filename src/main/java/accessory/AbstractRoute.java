/*
 * Keeps a route's settings as entries of the property map inherited from AbstractPropertyHolder,
 * keyed by TrainProperty constants. The constructor seeds a default for every key that a getter
 * here reads, so a read before any setter returns that default. Setters write through the update
 * methods, and getters cast or unbox the stored entry to the expected type. Every accessor is
 * final, so a subclass cannot send a key elsewhere.
 */
package accessory;

import app.railway.control.DirectionChange;
import app.railway.control.ElementId;
import app.railway.control.RouteOption;
import app.railway.control.RouteType2;
import app.railway.control.TrackObjectType;
import app.railway.control.TrainProperty;
import app.railway.control.TrainRoute2;
import app.railway.control.Vehicle;
import app.station.listeners.VehicleListener;
import app.util.EnumBitSet;

public abstract class AbstractRoute extends AbstractPropertyHolder<Vehicle, TrainProperty, VehicleListener, RouteHost> implements Vehicle {

	public AbstractRoute(String name, String description, boolean active) {
		super(name, description, TrainProperty.ITEMS);
		// Defaults are written with the raw put methods during construction: the options set, the
		// given active flag, the default type, an empty item chain, a repeat count of 1,
		// reservation and reserved start counts of 2, and a dependent direction change.
		this.putRawProperty(TrainProperty.OPTIONS, OPTION_SET);
		this.putRawBoolean(TrainProperty.ACTIVE, active);
		this.putRawProperty(TrainProperty.TYPE, RouteType2.DEFAULT);
		this.putRawProperty(TrainProperty.ITEMS, TrainRoute2.empty);
		this.putRawInt(TrainProperty.REPEAT_COUNT, 1);
		this.putRawInt(TrainProperty.RESERVATION_COUNT, 2);
		this.putRawInt(TrainProperty.RESERVED_START_COUNT, 2);
		this.putRawProperty(TrainProperty.DIRECTION_CHANGE, DirectionChange.DEPENDENT);
	}

	@Override
	public final EnumBitSet<RouteOption> getOptions() {
		// The class token is the raw EnumBitSet, so the RouteOption element type is not checked at
		// run time; it rests on what the constructor or setOptions stored.
		return this.getPropertyAs(TrainProperty.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final boolean isOn() {
		return this.getBooleanProperty(TrainProperty.ACTIVE);
	}

	@Override
	public final void setId(ElementId id) {
		this.updateProperty(TrainProperty.ID, id);
	}
	
	@Override
	public final void setDirectionChange(DirectionChange preference) {
		this.updateProperty(TrainProperty.DIRECTION_CHANGE, preference);
	}
	
	@Override
	public final void setItems(TrainRoute2 itemsChain) {
		this.updateProperty(TrainProperty.ITEMS, itemsChain);
	}
	
	@Override
	public final void setType(RouteType2 type) {
		this.updateProperty(TrainProperty.TYPE, type);
	}
	
	@Override
	public final void setOptions(EnumBitSet<RouteOption> options) {
		this.updateProperty(TrainProperty.OPTIONS, options);
	}
	
	@Override
	public final void setDescription(String name) {
		// Writes the DESCRIPTION key even though the parameter is called name.
		this.updateProperty(TrainProperty.DESCRIPTION, name);
	}

	@Override
	public final void setOn(boolean on) {
		this.updateBoolean(TrainProperty.ACTIVE, on);
	}

	@Override
	public final void setName(String name) {
		this.updateProperty(TrainProperty.NAME, name);
	}

	@Override
	public final RouteType2 getType() {
		return this.getPropertyAs(TrainProperty.TYPE, RouteType2.class);
	}

	@Override
	public final TrainRoute2 getItems() {
		return this.getPropertyAs(TrainProperty.ITEMS, TrainRoute2.class);
	}

	@Override
	public final int getRepeatCount() {
		return this.getIntProperty(TrainProperty.REPEAT_COUNT);
	}
	
	@Override
	public final void setReservationCount(int count) {
		// No range check is made here; any int, including zero or a negative count, goes straight
		// to updateInt.
		this.updateInt(TrainProperty.RESERVATION_COUNT, count);
	}

	@Override
	public final int getReservationCount() {
		return this.getIntProperty(TrainProperty.RESERVATION_COUNT);
	}
	
	@Override
	public final void setRepeatCount(int count) {
		this.updateInt(TrainProperty.REPEAT_COUNT, count);
	}

	@Override
	public final void setReservedStartCount(int reservation) {
		this.updateInt(TrainProperty.RESERVED_START_COUNT, reservation);
	}

	@Override
	public final void setComment(String comment) {
		this.updateProperty(TrainProperty.COMMENT, comment);
	}

	@Override
	public final TrackObjectType getOwner() {
		// Constant, independent of any stored property.
		return TrackObjectType.TRAIN_ROUTE;
	}

	@Override
	public final DirectionChange getDirectionChange() {
		return this.getPropertyAs(TrainProperty.DIRECTION_CHANGE, DirectionChange.class);
	}

	@Override
	public final int getReservedStartCount() {
		return this.getIntProperty(TrainProperty.RESERVED_START_COUNT);
	}

}
