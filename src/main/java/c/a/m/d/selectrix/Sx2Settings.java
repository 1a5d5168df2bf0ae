/*
 * Settings for the SX2 driver. They build an Sx2Driver with three slot counts, cap speed at 17 for
 * every address, and store a long address offset (default 128) and a required protocol mask
 * (default 0, read as an EnumBitSet).
 */
package c.a.m.d.selectrix;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import extended.slx.ExtendedSlxConfig;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import app.util.EnumBitSet;

public final class Sx2Settings extends ExtendedSlxConfig {
	public Sx2Settings(BaseConnection connection) {
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		int[] slotCounts = new int[3];
		// The first count is 112 with extra channels and 104 without; the other two are always
		// 112.
		slotCounts[0] = isExtraChannels() ? 112 : 104;
		for (int i = 1; i < 3; i++)
			slotCounts[i] = 112;
		return new Sx2Driver(streams, this, slotCounts);
	}

	@Override
	public int getSpeedCap(ProtocolAddress addr) {
		return 17;
	}

	public final int getLongAddressOffset() {
		return getIntValue(ConfigKey.LONG_ADDRESS_OFFSET, 128);
	}

	public final void setLongAddressOffset(int longAddressOffset) {
		setIntValue(ConfigKey.LONG_ADDRESS_OFFSET, longAddressOffset, 128);
	}

	public EnumBitSet<Protocol> getProtocols() {
		return EnumBitSet.fromMask(getIntValue(ConfigKey.PROTOCOLS, 0), Protocol.class);
	}
}
