/*
 * Holds a device's name, an optional accessory name, a version and an optional serial, and
 * describe joins them into one line. The two-argument of sets the prefix and serial to empty
 * strings, and describe leaves out empty parts.
 */
package app.control;

import app.project.Version;

public final class VersionInfo {
	
	public static VersionInfo of(String label, Version info) {
		return new VersionInfo(label, "", info, "");
	}
	
	public static VersionInfo of(String productName, String accessoryName,
			Version description, String decoderSerial) {
		return new VersionInfo(productName, accessoryName, description,
				decoderSerial);
	}

	private final String name;
	private final String prefix;
	private final Version details;
	private final String serial;
	
	private VersionInfo(String productName, String accessoryName,
			Version description, String decoderSerial) {
		name = productName;
		prefix = accessoryName;
		details = description;
		serial = decoderSerial;
	}

	public String getName() {
		return name;
	}

	/**
	 * For example, prefix "X", name "Y", infoType "Version" and serial "12" give "X, Y, Version "
	 * followed by the version text and ", Serial 12". An empty prefix or serial drops that part
	 * together with its comma.
	 */
	public String describe(String infoType) {
		StringBuilder desc = new StringBuilder(32);
		if (prefix.length() > 0) {
			desc.append(prefix);
			desc.append(", ");
		}
		desc.append(name);
		desc.append(", ");
		desc.append(infoType);
		desc.append(' ');
		details.appendTo(desc, "");
		if (serial.length() > 0) {
			desc.append(", Serial ");
			desc.append(serial);
		}
		return desc.toString();
	}

	public String getSerial() {
		return serial;
	}

	public Version getDetails() {
		return details;
	}
	
	@Override
	public String toString() {
		return describe("Version");
	}

}
