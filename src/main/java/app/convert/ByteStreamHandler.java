/*
 * Station handler bound to one connection that reports a speed cap of 32.
 */
package app.convert;

import app.control.BaseConnection;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

public final class ByteStreamHandler extends StationBase {

	private static final Capabilities OPTIONS = Capabilities.createMainOps(1024, false, ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.READ_BYTE);

	public ByteStreamHandler(BaseConnection connection) {
		super(connection, true);
	}
	
	/**
	 * The address argument is ignored, so callers get the same cap of 32 for any address they
	 * pass.
	 */
	@Override
	public final int getSpeedCap(ProtocolAddress address) {
		return 32;
	}
}
