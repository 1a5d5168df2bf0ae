/*
 * Mapped accessory whose sound type, path and two float values are kept as layout properties; it
 * starts in SoundState.STOP with both floats at 0 and an empty path. The Trajectory setters and
 * getters share these properties: setStart writes the VOLUME property that getOffset reads, setEnd
 * writes the BALANCE property that getSpeed reads, and setDuration and getDuration share DURATION.
 */
package app.railway.control;

import app.io.Location;
import accessory.MappedAccessory;

/**
 * Simple accessory to move a sound in space.
 * 
 * 
 */
public class SoundEffect extends MappedAccessory implements Trajectory {

	public SoundEffect(String id, String name, SoundType type) {
		super(id, name, SoundState.STOP, type.getStateMapping());
		this.putRawProperty(LayoutProperty.SOUND_TYPE, type);
		this.putRawFloat(LayoutProperty.VOLUME, 0);
		this.putRawFloat(LayoutProperty.BALANCE, 0);
		this.putRawProperty(LayoutProperty.PATH, Location.EMPTY);
	}

	@Override
	public final SoundType getMotion() {
		return this.getPropertyAs(LayoutProperty.SOUND_TYPE, SoundType.class);
	}

	@Override
	public final float getOffset() {
		return this.getFloatProperty(LayoutProperty.VOLUME);
	}

	@Override
	public final float getSpeed() {
		return this.getFloatProperty(LayoutProperty.BALANCE);
	}

	@Override
	public final int getDuration() {
		// DURATION is not set in the constructor, so the value before any setDuration call depends
		// on how getIntProperty handles an absent property.
		return this.getIntProperty(LayoutProperty.DURATION);
	}

	@Override
	public final Location getPath() {
		return this.getPropertyAs(LayoutProperty.PATH, Location.class);
	}

	@Override
	public StateValue stateOf(int number) {
		return SoundState.fromValue(number);
	}

	@Override
	public final void setPath(Location location) {
		this.updateProperty(LayoutProperty.PATH, location);
	}

	@Override
	public final void setStart(float position) {
		this.updateFloat(LayoutProperty.VOLUME, position);
	}

	@Override
	public final void setEnd(float position) {
		this.updateFloat(LayoutProperty.BALANCE, position);
	}

	@Override
	public final void setDuration(int duration) {
		this.updateInt(LayoutProperty.DURATION, duration);
	}

	@Override
	public final Class<? extends StateValue> getStateClass() {
		return SoundState.class;
	}

	@Override
	public final ItemType getItemType() {
		return ItemType.SOUND;
	}
}
