/*
 * Immutable record of one system read from a System element, plus channelOffset, which finds where
 * a named feedback bus starts among the module's consecutively numbered channels. Several getters
 * return fields under other names: getChannelCount gives the type, getType the port, isFeedback
 * the active flag and getDescription the version.
 */
package app.control.station;

import app.util.ImmutableList2;

import java.util.EnumSet;

/**
 * One system (module) of a DSI2 command station as its System element describes it: id, type,
 * name, port, active flag, version text, the function groups it serves and, for FEEDBACK, its
 * feedback buses.
 */
public final class ModuleInfo {

	private final int id;
	private final int type;
	private final String name;
	private final String port;
	private final boolean active;
	private final String version;
	private final EnumSet<FunctionGroup> groups;
	private final ImmutableList2<FeedbackBusRange> buses;

	public ModuleInfo(int id, int type, String name, String port, boolean active, String version,
			EnumSet<FunctionGroup> groups, ImmutableList2<FeedbackBusRange> buses) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.port = port;
		this.active = active;
		this.version = version;
		// The set is copied, so later changes to the caller's set do not reach the module.
		this.groups = EnumSet.copyOf(groups.isEmpty() ? EnumSet.noneOf(FunctionGroup.class) : groups);
		this.buses = buses;
	}

	/** The system id, the System attribute of every request to this module. */
	public int getBaseAddress() {
		return id;
	}

	public int getChannelCount() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The port (driver) of the module. */
	public String getType() {
		return port;
	}

	public boolean isFeedback() {
		return active;
	}

	/** The version text. */
	public String getDescription() {
		return version;
	}

	public boolean hasGroup(FunctionGroup group) {
		return groups.contains(group);
	}

	public ImmutableList2<FeedbackBusRange> getChannels() {
		return buses;
	}

	/**
	 * Channels of the buses before the named one (the queries number the buses' channels
	 * one after the other); 0 for an unknown bus.
	 */
	public int channelOffset(String bus) {
		// Example: with buses A of 8 and B of 16 channels, C starts at 24 and A at 0. An unknown
		// bus also gives 0, the same as the first bus.
		int offset = 0;
		for (FeedbackBusRange range : buses) {
			if (range.getBus().equals(bus)) {
				return offset;
			}
			int count = range.getCount();
			// A count of 0 or less adds nothing to the offset.
			if (count > 0) {
				offset += count;
			}
		}
		return 0;
	}
}
