/*
 * Interface for a vehicle that combines attribute listeners for TrainTypeListener, a registry of
 * TrainTypeOption and Switchable. Its two default methods forward to removeListener and
 * addListener.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.RouteHost2;
import app.station.listeners.TrainTypeListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Vehicle2 extends Attribute2<Attribute, TrainTypeListener>, ObjectRegistry<TrainTypeOption>, Switchable {

	/**
	 * As an interface field this is implicitly public static final, and it holds only
	 * PLATFORM_ALIGN.
	 */
	EnumBitSet<TrainTypeOption> alignOptions = EnumBitSet.of(TrainTypeOption.PLATFORM_ALIGN);

	void setOwner(RouteHost2 sensor);

	void setController(ItemFilter controller);

	/** The same as Attribute2.removeListener. */
	default void setModel(TrainTypeListener model) {
		removeListener(model);
	}

	void setSpeed(float speed);

	/** The same as Attribute2.addListener. */
	default void setOwner(TrainTypeListener item) {
		addListener(item);
	}

	@Override
	Slot<Vehicle2> getProfile();

	ItemFilter getController();

	void setPosition(int lastPosition);

	int getIndex();

	float getSpeed();

}
