/*
 * License manager whose parse turns record bytes into ParsedCapabilities, passing the directory
 * and the DefaultCapabilities instance to the superclass.
 */
package app.station.info;

import license.LicenseManager;

import java.io.File;
import java.io.IOException;

public final class CapabilityLoader extends LicenseManager<Capabilities> {

	public CapabilityLoader(File _dir) {
		super(0xAFB0, 4, _dir, DefaultCapabilities.getInstance());
	}

	@Override
	protected Capabilities parse(byte[] _data) {
		ParsedCapabilities result = null;
		try {
			// A record that fails to parse yields null, not an exception.
			result = new ParsedCapabilities(_data);
		} catch (IOException ignore) {
		}
		return result;
	}

}
