/*
 * Enumerates the boolean attributes of a file entry, each bound to an integer value that forValue
 * maps back to a constant.
 */
package app.io;

import app.util.EnumValueMap;
import app.util.NamedValue;

/**
 * Boolean attributes of a file entry.
 */
public enum FileFlag implements NamedValue<FileFlag> {

	DIRECTORY(0),
	HIDDEN(1);

	@Override
	public FileFlag forValue(int value) {
		// The receiver is the fallback for a value that ALL does not map.
		return ALL.getOrDefault(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	private static final EnumValueMap<FileFlag> ALL = EnumValueMap.of(values());

	private final int value;

	FileFlag(int bit) {
		this.value = bit;
	}

}
