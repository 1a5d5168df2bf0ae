/*
 * Keeps a train type's settings as entries of the inherited property map, keyed by Attribute
 * constants: options, the active flag, a maximum speed, a reservation count and an access filter.
 * The constructor seeds each one with a default. Setters write through the update methods, and
 * getters cast or unbox the stored entry. toString builds its text from the name, description and
 * speed getters.
 */
package accessory;

import app.railway.control.Attribute;
import app.railway.control.ElementId;
import app.railway.control.ItemFilter;
import app.railway.control.TrackObjectType;
import app.railway.control.TrainTypeOption;
import app.railway.control.Vehicle2;
import app.station.listeners.TrainTypeListener;
import app.util.EnumBitSet;

public abstract class AbstractTrainType extends AbstractPropertyHolder<Vehicle2, Attribute, TrainTypeListener, RouteHost2> implements Vehicle2 {

	public AbstractTrainType(String name, String description, boolean active) {
		super(name, description, Attribute.PERMISSIONS);
		this.putRawProperty(Attribute.OPTIONS, alignOptions);
		this.putRawBoolean(Attribute.ACTIVE, active);
		// The maximum speed starts at 0 until setSpeed is called.
		this.putRawFloat(Attribute.MAX_SPEED, 0);
		this.putRawInt(Attribute.RESERVATION_COUNT, 2);
		this.putRawProperty(Attribute.PERMISSIONS, ItemFilter.empty);
	}

	@Override
	public final EnumBitSet<TrainTypeOption> getOptions() {
		return this.getPropertyAs(Attribute.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final boolean isOn() {
		return this.getBooleanProperty(Attribute.ACTIVE);
	}

	@Override
	public final void setId(ElementId id) {
		this.updateProperty(Attribute.ID, id);
	}
	
	@Override
	public final void setController(ItemFilter access) {
		// Writes the PERMISSIONS key, which getController reads back.
		this.updateProperty(Attribute.PERMISSIONS, access);
	}
	
	@Override
	public final void setOptions(EnumBitSet<TrainTypeOption> options) {
		this.updateProperty(Attribute.OPTIONS, options);
	}
	
	@Override
	public final void setDescription(String name) {
		this.updateProperty(Attribute.DESCRIPTION, name);
	}

	@Override
	public final void setOn(boolean on) {
		this.updateBoolean(Attribute.ACTIVE, on);
	}

	@Override
	public final void setName(String name) {
		this.updateProperty(Attribute.NAME, name);
	}

	@Override
	public final void setSpeed(float maxSpeed) {
		this.updateFloat(Attribute.MAX_SPEED, maxSpeed);
	}

	@Override
	public final ItemFilter getController() {
		return this.getPropertyAs(Attribute.PERMISSIONS, ItemFilter.class);
	}

	@Override
	public final void setPosition(int count) {
		// setPosition and getIndex share the RESERVATION_COUNT key: setPosition(3) makes getIndex
		// return 3, and before any call it returns the constructor's 2.
		this.updateInt(Attribute.RESERVATION_COUNT, count);
	}

	@Override
	public final int getIndex() {
		return this.getIntProperty(Attribute.RESERVATION_COUNT);
	}

	@Override
	public final void setComment(String comment) {
		this.updateProperty(Attribute.COMMENT, comment);
	}

	@Override
	public String toString() {
		// The capacity is only a starting size; the speed text can run past it and the buffer then
		// grows. Example: name IC, empty description and speed 120.0 give "IC, maxSpeed=120.0".
		StringBuffer result = new StringBuffer(10 + this.getName().length() + this.getDescription().length());
		result.append(this.getName());
		// The separator is left out for an empty description, so no dangling slash appears.
		if (this.getDescription().length() > 0)
			result.append(" / ").append(this.getDescription());
		result.append(", maxSpeed=").append(this.getSpeed());
		return result.toString();
	}

	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.TRAIN_TYPE;
	}

	@Override
	public final float getSpeed() {
		return this.getFloatProperty(Attribute.MAX_SPEED);
	}
	
}
