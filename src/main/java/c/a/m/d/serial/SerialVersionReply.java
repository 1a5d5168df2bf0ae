/*
 * Formats each batch of reply packets into one comma-separated text line sent with sendText, and
 * tracks a sensor capacity. Packet 0 is labelled Version and, if it has at least two bytes, is
 * decoded into a Version. All other packets, and a shorter first packet, are written as hex. When
 * the slot count rises above the stored capacity, sensor modules are set for twice that count and
 * the count becomes the new capacity.
 */
package c.a.m.d.serial;

import app.control.StreamPair;
import app.control.session.AbstractStation;
import app.control.session.ControllerStation;
import app.project.Version;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.List;

public final class SerialVersionReply extends AbstractStation {

	private volatile int capacity;
	private Version decoder;

	public SerialVersionReply(StreamPair streams, ControllerStation timer) {
		super(streams, timer, timer.getCurrentState() ? 8 : 0, false, false, false);
	}

	@Override
	protected void handlePackets(List<byte[]> packets) {
		final String[] OPCODES = {"Version"};
		final StringBuilder str = new StringBuilder();
		int pos = 0;
		for (final byte[] packet : packets) {
			final int len = packet.length;
			if (pos > 0) {
				str.append(", ");
			}
			// Only index 0 has a label, so two packets render as Version=<version>, <hex of the
			// second packet>.
			if (pos < OPCODES.length) {
				str.append(OPCODES[pos]).append('=');
			}
			// the first packet carries the version
			if (pos == 0 && len >= 2) {
				decoder = decodeAddress(packet, 0, len);
				decoder.appendTo(str, "");
			}
			else {
				TextFormatter.appendHex(str, packet, 0, len);
			}
			++pos;
		}
		sendText(str.toString());
	}

	public final int getS88Capacity() {
		return capacity;
	}

	@Override
	protected void onSlotCount(int current) throws IOException {
		// Only growth acts: with a capacity of 2 and a current count of 3, setSensorModules(0, 6)
		// is called and the capacity becomes 3, while an equal or smaller count does nothing.
		if (current > getS88Capacity()) {
			setSensorModules(0, current * 2);
			sendTurnout(current);
		}
	}

	/**
	 * Only stores the count as the new capacity, which getS88Capacity then returns.
	 */
	public void sendTurnout(int current) {
		capacity = current;
	}
}
