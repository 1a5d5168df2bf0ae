package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for the root node of a CalneVan bus (serial interface, 115200 baud) behind the network
 * serial server, for driver tests. Frames are 0xFE, length byte, message, CRC-8 (Dallas/Maxim,
 * polynomial 0x31 reflected, init 0) over length and message, 0xFE; 0xFE and 0xFD inside a frame
 * are sent as 0xFD, b ^ 0x20. A message is [path byte, sequence, type, data...]. Every message
 * with a good CRC is recorded; a drive command (CS_DRIVE, 100) is answered with CS_DRIVE_ACK (226)
 * echoing the address word and reporting it accepted, an accessory command (CS_ACCESSORY, 101) with
 * CS_ACCESSORY_ACK (227) alike; at start the node answers its magic (a standard node), its unique
 * id (a command station with 16 occupancy ports: one feature, BM_SIZE); other messages are not
 * answered. {@link #send} sends an event (e.g. BM_OCC).
 */
public final class CalneVanNode implements SerialDevice {
	public static final int CS_DRIVE = 100;
	public static final int CS_DRIVE_ACK = 226;
	public static final int CS_ACCESSORY = 101;
	public static final int CS_ACCESSORY_ACK = 227;
	/** Messages received with a good checksum (without length and CRC). */
	public final List<byte[]> messages = new CopyOnWriteArrayList<>();
	/** Frames whose checksum did not match. */
	public final List<byte[]> badFrames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean escaped;
	private volatile Line last;

	/** Sends a message unasked (an event of the node) on the line of the last frame. */
	public void send(byte... message) throws IOException {
		last.send(frame(message));
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		last = line;
		for (byte b : data) {
			int c = b & 0xFF;
			if (c == 0xFE) {
				if (frame.size() > 0) {
					handleFrame(frame.toByteArray(), line);
				}
				frame.reset();
			} else if (c == 0xFD) {
				escaped = true;
			} else {
				frame.write(escaped ? c ^ 0x20 : c);
				escaped = false;
			}
		}
	}

	private void handleFrame(byte[] f, Line line) throws IOException {
		if (crc(f, f.length - 1) != (f[f.length - 1] & 0xFF)) {
			badFrames.add(f);
			return;
		}
		int len = f[0] & 0x7F; // messages here stay below 128 bytes
		byte[] message = new byte[len];
		System.arraycopy(f, 1, message, 0, len);
		messages.add(message);
		switch (message[2] & 0xFF) {
		case CS_DRIVE:
			line.send(frame(new byte[] { message[0], message[1], (byte) CS_DRIVE_ACK, message[3], message[4], 1 }));
			break;
		case CS_ACCESSORY:
			line.send(frame(new byte[] { message[0], message[1], (byte) CS_ACCESSORY_ACK, message[3], message[4], 1 }));
			break;
		case 1: // SYS_GET_MAGIC: SYS_MAGIC 0xAFFE, a standard node
			line.send(frame(new byte[] { message[0], message[1], (byte) 129, (byte) 0xFE, (byte) 0xAF }));
			break;
		case 5: // SYS_GET_UNIQUE_ID: SYS_UNIQUE_ID, class bits 0x50 (command station, occupancy), product 1, serial 1
			line.send(frame(new byte[] { message[0], message[1], (byte) 132, 0x50, 0, 1, 1, 0, 0, 0 }));
			break;
		case 16: // FEATURE_GETALL: FEATURE_COUNT 1
			line.send(frame(new byte[] { message[0], message[1], (byte) 146, 1 }));
			break;
		case 17: // FEATURE_GETNEXT: FEATURE BM_SIZE (0) = 16 ports
			line.send(frame(new byte[] { message[0], message[1], (byte) 144, 0, 16 }));
			break;
		default:
			break;
		}
	}

	static int crc(byte[] data, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		return crc;
	}

	/** The frame of a message as the bus carries it (also what a CalneVan receiver reads over TCP). */
	public static byte[] frame(byte[] message) {
		byte[] body = new byte[message.length + 2];
		body[0] = (byte) message.length;
		System.arraycopy(message, 0, body, 1, message.length);
		body[body.length - 1] = (byte) crc(body, body.length - 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFE);
		for (byte b : body) {
			int c = b & 0xFF;
			if (c == 0xFE || c == 0xFD) {
				out.write(0xFD);
				c ^= 0x20;
			}
			out.write(c);
		}
		out.write(0xFE);
		return out.toByteArray();
	}
}
