package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;

/**
 * An implementation of interfaces to XpressNet locomotive drivers. 
 *
 *
 */
public final class PollingModule extends XpressNetStation {

	/**
	 * Main-track operations limited to byte and bit writes.
	 */
	private final static Capabilities settings = Capabilities.createMainOps(1024, false,
			ProgrammingOperation.WRITE_BYTE,ProgrammingOperation.WRITE_BIT);

	/**
	 * Create a PollingModule.
	 * 
	 * @param connection the connection to the XpressNet station
	 */
	public PollingModule(BaseConnection connection) {
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair in) {
		// Each stream pair gets its own SerialSubModule bound to this module.
		return new SerialSubModule(in, this);
	}

	/**
	 * @return the configured polling rate, 3 by default
	 */
	public int getPollingRate() {
		return getIntValue(ConfigKey.POLLING_RATE, 3);
	}

}
