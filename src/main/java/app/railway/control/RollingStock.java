/*
 * Contract for rolling-stock items: a typed, pairable and assignable object. It carries a timed
 * state and the previous one, a group occupancy, a length and delay times. It also holds enabled
 * and active flags and checks whether a given state is allowed.
 */
package app.railway.control;

import accessory.BlockManagerListener;
import accessory.ObjectRegistry;
import app.station.listeners.TurnoutListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface RollingStock extends Pairing<ItemProperty, TurnoutListener>, ObjectRegistry<FeedbackPolarity>, Assignable {

	/**
	 * Shared empty FeedbackPolarity bit set; as an interface field it is implicitly public, static
	 * and final.
	 */
	EnumBitSet<FeedbackPolarity> TYPE_REF = EnumBitSet.noneOf(FeedbackPolarity.class);

	FeedbackType getType();	
	
	void setState(TimedValue state);

	void setOptions(BlockManagerListener options);

	void setGroup(Occupancy group);

	void assignGroup(Occupancy group);
	
	TimedValue getState();
	
	TimedValue getPreviousState();

	boolean isReversed();
	
	float getLength();
	
	void setLength(final float length);
	
	Occupancy getGroup();
	
	DelayTimes getDelay();

	void setDelay(DelayTimes delay);

	void setEnabled(boolean enable);
	
	boolean isEnabled();
	
	boolean setActive(boolean active);

	boolean isStateAllowed(TimedValue other);

	boolean allowsState(TimedValue other);
	
	boolean setStateChecked(TimedValue state, boolean useSchedule);
	
	/**
	 * Narrows the profile slot's type to RollingStock.
	 */
	@Override
	Slot<RollingStock> getProfile();
}
