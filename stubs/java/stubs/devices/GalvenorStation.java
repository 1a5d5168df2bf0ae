package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Galvenor command station (serial, 57600 baud) behind the network serial server,
 * for driver tests. Frames: short [type | length << 5, xor, data...] when the type's low five
 * bits are not zero, else long [type, xor, length, data...]; the xor byte makes the XOR over the
 * whole frame zero. Frames with a good checksum are recorded; drive, function and turnout commands
 * get no answer (as on the station); a vehicle announce gets the vehicle response "loc unknown"
 * (status 1), so the driver configures the loc; {@link #report} sends an event frame to the driver.
 */
public final class GalvenorStation implements SerialDevice {
	/** Frames received with a good checksum. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/** Frames whose XOR was not zero. */
	public final List<byte[]> badFrames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile Line line;

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos + 2 <= buf.length) {
			boolean isLong = (buf[pos] & 0x1F) == 0;
			if (isLong && pos + 3 > buf.length) {
				break;
			}
			int len = isLong ? 3 + (buf[pos + 2] & 0xFF) : 2 + ((buf[pos] & 0xFF) >>> 5);
			if (pos + len > buf.length) {
				break;
			}
			byte[] frame = new byte[len];
			System.arraycopy(buf, pos, frame, 0, len);
			pos += len;
			int x = 0;
			for (byte b : frame) {
				x ^= b;
			}
			(x == 0 ? frames : badFrames).add(frame);
			if (x == 0 && (frame[0] & 0x1F) == 0x04) { // VEHICLE_ANNOUNCE -> VEHICLE_RESPONSE, loc unknown
				line.send(new byte[] { 0x40, 0x40 ^ 1 ^ 1, 1, 1 });
			}
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	/**
	 * Sends a short event frame of the given type code and data; the xor byte is filled in.
	 */
	public void report(int type, int... data) throws IOException {
		byte[] frame = new byte[data.length + 2];
		frame[0] = (byte) (type | data.length << 5);
		int x = frame[0];
		for (int i = 0; i < data.length; i++) {
			frame[i + 2] = (byte) data[i];
			x ^= data[i];
		}
		frame[1] = (byte) x;
		line.send(frame);
	}
}
