/*
 * Configures the XpressNet station for S88 feedback. Each stream pair gets its own S88Controller,
 * and the base module index that controller reads is stored under a configuration key, defaulting
 * to 0, which leaves extra module counting off.
 */
package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

/**
 * The XpressNet station for S88 feedback modules.
 *
 *
 */
public final class S88Module extends XpressNetStation {

	private final static Capabilities settings = Capabilities.createProgramOps(1024, false,
			ProgrammingOperation.WRITE_BYTE,ProgrammingOperation.WRITE_BIT);

	/**
	 * Create a S88Module.
	 * 
	 * @param connection the connection to the XpressNet master station
	 */
	public S88Module(BaseConnection connection) {
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair in) {
		return new S88Controller(in, this);
	}

	@Override
	public int getSpeedCap(ProtocolAddress vehicle) {
		// Returns 21 for every vehicle, whatever its address.
		return 21;
	}

	public void setBaseModule(int addressIndex) {
		// Kept in the station configuration, so it is read back by getBaseModule and by any
		// S88Controller created afterwards.
		setIntValue(ConfigKey.BASE_MODULE, addressIndex, 0);
	}

	public int getBaseModule() {
		return getIntValue(ConfigKey.BASE_MODULE, 0);
	}
}
