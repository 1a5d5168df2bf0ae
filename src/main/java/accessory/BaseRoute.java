/*
 * Holds a car route definition as keyed properties in the inherited property holder and exposes
 * them through the Platform interface. The constructor fills in the defaults with the raw put
 * methods. After that, each setter goes through an update method and each getter reads back by the
 * same PropertyKey, so the property map is the only state. getOwner does not read the map and
 * always reports the car route type.
 */
package accessory;

import app.railway.control.CarRoute2;
import app.railway.control.ElementId;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;
import app.railway.control.RouteKind;
import app.railway.control.TrackObjectType;
import app.station.listeners.PlatformListener;
import app.util.EnumBitSet;

/**
 * Shared logic for car route definitions
 * 
 * 
 */
public abstract class BaseRoute
		extends
		AbstractPropertyHolder<Platform, PropertyKey, PlatformListener, PlatformItems>
		implements Platform {

	/**
	 * Create new instance
	 * 
	 * @param id
	 *            item identifier
	 * @param name
	 *            item name
	 * @param active
	 *            whether the route is active
	 */
	protected BaseRoute(String id, String name, boolean active) {
		super(id, name, PropertyKey.ITEMS);
		// A new route starts with OPTIONS set to TYPE, ACTIVE as given, a repeat count of 1 and
		// CarRoute2.EMPTY as its items, so getItem and getCount have a value before any setter
		// runs.
		putRawProperty(PropertyKey.OPTIONS, TYPE);
		putRawBoolean(PropertyKey.ACTIVE, active);
		putRawInt(PropertyKey.REPEAT_COUNT, 1);
		putRawProperty(PropertyKey.ITEMS, CarRoute2.EMPTY);
	}

	@Override
	public final CarRoute2 getItem() {
		// The getter casts to CarRoute2. The constructor stores CarRoute2.EMPTY, so the result is
		// only null if a null value is later stored through addItem.
		return getPropertyAs(PropertyKey.ITEMS, CarRoute2.class);
	}

	@Override
	public final boolean isOn() {
		return getBooleanProperty(PropertyKey.ACTIVE);
	}

	@Override
	public final void setId(ElementId value) {
		updateProperty(PropertyKey.ID, value);
	}

	@Override
	public final void setName(String value) {
		updateProperty(PropertyKey.NAME, value);
	}

	@Override
	public final void setOn(boolean value) {
		updateBoolean(PropertyKey.ACTIVE, value);
	}

	@Override
	public final void setDescription(String value) {
		updateProperty(PropertyKey.DESCRIPTION, value);
	}

	@Override
	public final void setOptions(EnumBitSet<RouteKind> value) {
		updateProperty(PropertyKey.OPTIONS, value);
	}

	@Override
	public final void setComment(String value) {
		updateProperty(PropertyKey.COMMENT, value);
	}

	@Override
	public final EnumBitSet<RouteKind> getOptions() {
		return getPropertyAs(PropertyKey.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final int getCount() {
		return getIntProperty(PropertyKey.REPEAT_COUNT);
	}

	@Override
	public final void addItem(CarRoute2 value) {
		// The passed route replaces the whole ITEMS value rather than being appended to what is
		// stored.
		updateProperty(PropertyKey.ITEMS, value);
	}

	@Override
	public final void setCount(int value) {
		updateInt(PropertyKey.REPEAT_COUNT, value);
	}
	
	@Override
	public final TrackObjectType getOwner(){
		return TrackObjectType.CAR_ROUTE;
	}
}
