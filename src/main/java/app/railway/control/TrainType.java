/*
 * Immutable triple of a vehicle key, a waiting mode and change flags. The key may be null, as in
 * DEFAULT and ALTERNATE, which differ only in waiting mode: NEVER versus ALWAYS.
 */
package app.railway.control;

import app.util.Keyed;

/**
 * Holds context of train crossing station
 * 
 * 
 */
public final class TrainType implements Keyed<Vehicle2> {

	public static TrainType DEFAULT = create(null, WaitingChance.NEVER,
		ChangeChance.NONE);
	public static TrainType ALTERNATE = create(null, WaitingChance.ALWAYS,
		ChangeChance.NONE);

	public static TrainType create(Vehicle2 typeKey, WaitingChance mode, ChangeChance flags) {
		return new TrainType(typeKey, mode, flags);
	}

	private final Vehicle2 key;
	private final WaitingChance mode;
	private final ChangeChance flags;

	private TrainType(Vehicle2 key, WaitingChance mode, ChangeChance flags) {
		this.key = key;
		this.mode = mode;
		this.flags = flags;
	}

	public ChangeChance getFlags() {
		return flags;
	}

	public Vehicle2 getTypeKey() {
		return key;
	}

	public WaitingChance getMode() {
		return mode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		TrainType other = (TrainType) obj;
		// Keys are compared by reference, while mode and flags use equals.
		if (key != other.key) { return false; }
		return mode.equals(other.mode) && flags.equals(other.flags);
	}

	@Override
	public Vehicle2 getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		// Derived from the key alone, which equal objects share; a null key gives 31.
		return 31 + (key == null ? 0 : key.hashCode());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);
		sb.append("Train ");
		// A null key prints as "type=none", so DEFAULT reads "Train type=none, " followed by its
		// mode and flags.
		if (key != null) {
			sb.append(" type='").append(key.getName()).append('\'');
		} else {
			sb.append("type=none");
		}
		sb.append(", ").append(mode).append(", ").append(flags);
		return sb.toString();
	}
}
