/*
 * Decodes a BrivoMex peer-transfer payload into a source, a destination, a type and data bytes.
 * The top bit of each data byte arrives in a separate byte and is merged back here. parse accepts
 * only 12- or 13-byte payloads and returns null for any other length.
 */
package app.brivomex;

import app.util.TextFormatter;

import java.util.logging.Logger;

/**
 * Een BrivoMex bericht voor peer-to-peer overdracht van data.
 */
public final class PeerTransferMessage {
	
	// ======================================================================
	// Constants
	private static final Logger LOG = Logger.getLogger(PeerTransferMessage.class.getName());

	// ======================================================================
	// Instance variables
	private final int source;
	private final int destination;
	private final int type;
	private final byte[] data;

	// ======================================================================
	// Constructors
	private PeerTransferMessage(int source, int destination, int type, byte[] data) {
		this.source = source;
		this.destination = destination;
		this.type = type;
		this.data = data;
	}

	public static PeerTransferMessage parse(BrivoMexMessage message) {

		int size = message.payloadLength();
		// Any other length is logged at fine level and gives null, so callers must check for null.
		if (size != 13 && size != 12) {
			LOG.fine("Unknown peer message with dataSize " + size);
			return null;
		}

		int source = message.getData(0);
		int destination = message.getWord(1, 2);
		int type;
		byte[] data;
		// In the 13-byte layout, bits 4-6 of byte 3 become type bits 0-2, and bits 4-6 of byte 8
		// become type bits 3-5. Bits 0-3 of each of those bytes hold the top bits of the four data
		// bytes that follow it. Example: byte 3 = 0x25 gives type bits 2 and sets bit 7 of data
		// bytes 0 and 2.
		if (size == 13) {
			// De hoogste bits van de databytes staan in byte 3 en byte 8
			int byte2 = message.getData(3);
			int byte8 = message.getData(8);
			type = ((byte2 & 0x70) >>> 4) | ((byte8 & 0x70) >>> 1);
			byte[] all = {
					(byte) (message.getData(4) | ((byte2 & 0x1) << 7)), 
					(byte) (message.getData(5) | ((byte2 & 0x2) << 6)),
					(byte) (message.getData(6) | ((byte2 & 0x4) << 5)),
					(byte) (message.getData(7) | ((byte2 & 0x8) << 4)), 
					(byte) (message.getData(9) | ((byte8 & 0x1) << 7)), 
					(byte) (message.getData(10) | ((byte8 & 0x2) << 6)),
					(byte) (message.getData(11) | ((byte8 & 0x4) << 5)), 
					(byte) (message.getData(12) | ((byte8 & 0x8) << 4)) };
			data = all;
		} else {
			// In the 12-byte layout, byte 3 is the type unchanged, and bits 0-6 of byte 4 hold the
			// top bits of the seven data bytes in bytes 5-11.
			int byte3 = message.getData(3);
			type = byte3;
			// De hoogste bits van de databytes staan in byte 4
			int byte4 = message.getData(4);
			byte[] all = {
					(byte) (message.getData(5) | ((byte4 & 0x1) << 7)),
					(byte) (message.getData(6) | ((byte4 & 0x2) << 6)),
					(byte) (message.getData(7) | ((byte4 & 0x4) << 5)),
					(byte) (message.getData(8) | ((byte4 & 0x8) << 4)),
					(byte) (message.getData(9) | ((byte4 & 0x10) << 3)),
					(byte) (message.getData(10) | ((byte4 & 0x20) << 2)),
					(byte) (message.getData(11) | ((byte4 & 0x40) << 1)) };
			data = all;
		}

		return new PeerTransferMessage(source, destination, type, data);
	}

	public int getDataLength() {
		return data.length;
	}

	public int getData(int index) {
		// The mask returns 0-255 instead of a sign-extended value.
		return data[index] & 0xFF;
	}


	public void appendTo(StringBuilder buffer) {
		buffer.append("Peer src=");
		buffer.append(source);
		buffer.append(", dst=0x");
		TextFormatter.appendHexLong(buffer, destination, 2);
		buffer.append('(');
		TextFormatter.appendEscaped(buffer, (byte) destination);
		TextFormatter.appendEscaped(buffer, (byte) (destination >> 8));
		buffer.append(')');
		buffer.append(", type=0x");
		TextFormatter.appendHexLong(buffer, type, 1);
		buffer.append(", data=0x");
		TextFormatter.appendHex(buffer, data, 0, data.length);
	}

	public int getType() {
		return type;
	}

	public int getDataWord(int index) {
		// Little-endian order: index holds the low byte and index + 1 the high byte, so index + 1
		// must be below getDataLength().
		int upper = (getData(index + 1) << 8);
		int lower = getData(index);
		return upper | lower;
	}

	/**
	 * Whether the message is addressed to "IB", the destination the IB peer requests carry.
	 */
	public boolean isIbMessage() {
		// Worked value: 0x49 | (0x42 << 7) = 0x49 | 0x2100 = 0x2149.
		return destination == ('I' | 'B' << 7);
	}

	public boolean hasSevenBytes() {
		// True only for the 12-byte layout; the 13-byte layout gives eight data bytes.
		return getDataLength() == 7;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(32);
		appendTo(buffer);
		return buffer.toString();
	}

}
