/*
 * Settings for the FCC interface, kept under integer config keys with defaults: an event interval
 * of 75, a long address offset of 128, and a protocol set decoded from a bit mask that defaults to
 * 0. The speed cap is 33 for every address. createInterface builds a LocoController on the given
 * stream pair with these settings.
 */
package fcc;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import muet.BusSettings;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import app.util.EnumBitSet;

public final class FccConfig extends BusSettings {

	private static final Capabilities writeBuffer =
		Capabilities.createProgramOps(1024, false, ProgrammingOperation.WRITE_BYTE);

	public FccConfig(BaseConnection delegate) {
		super(delegate);
	}

	@Override
	public int getIndexFor(ProtocolAddress address) {
		return getSpeedLimit(address);
	}

	@Override
	public int getSpeedCap(ProtocolAddress address) {
		return 33;
	}

	public void setEventInterval(int value) {
		setIntValue(ConfigKey.EVENT_INTERVAL, value, 75);
	}

	public final int getLongAddressOffset() {
		return getIntValue(ConfigKey.LONG_ADDRESS_OFFSET, 128);
	}

	public final void setLongAddressOffset(int value) {
		setIntValue(ConfigKey.LONG_ADDRESS_OFFSET, value, 128);
	}

	public int getEventInterval() {
		return getIntValue(ConfigKey.EVENT_INTERVAL, 75);
	}

	public EnumBitSet<Protocol> getProtocols() {
		return EnumBitSet.fromMask(getIntValue(ConfigKey.PROTOCOLS, 0), Protocol.class);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		return new LocoController(streams, this);
	}
}
