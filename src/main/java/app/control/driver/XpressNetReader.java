/*
 * Reads framed XpressNet messages from a buffered stream into a reusable buffer, checks their
 * checksum and returns each frame as a new XpressNetMessage copy. readAt takes the number of
 * header bytes before the opcode; get uses none.
 */
package app.control.driver;

import app.io.BufferedStreamReader;
import app.control.Checksum;
import app.control.StreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XpressNetReader extends StreamReader<XpressNetMessage> {

	private static Logger LOG = Logger.getLogger(XpressNetReader.class.getName());

	private byte[] buffer;

	public XpressNetReader(BufferedStreamReader input) {
		this(input, 32);
	}

	protected XpressNetReader(BufferedStreamReader input, int initialSize) {
		super(input);
		 buffer = new byte[initialSize];
	}

	@Override
	public XpressNetMessage get() {
		return readAt(0);
	}
	protected final XpressNetMessage slice(int count, int dataOffset) {
		return XpressNetMessage.slice(buffer, 0, count, dataOffset);
	}
	
	protected final int checksum(int index, int length) {
		return Checksum.xor(buffer, index, length)&0xff;
	}
	protected final void ensureCapacity(int length) {
		// The buffer grows by doubling: at 32 bytes, a length of 70 gives 128. The old content is
		// not copied.
		if (length > buffer.length) {
			int revLen = buffer.length;
			do {
				revLen <<= 1;
			} while (length > revLen);
			buffer = new byte[revLen];
		}
	}

	protected final int byteAt(int i) {
		return buffer[i] & 0xff;
	}
	protected final void fill(int offset, int len) {
		readFully(buffer, offset, len);
	}
	public final XpressNetMessage readAt(int index) {
		fill(0, index + 1);
		// The low nibble of the opcode byte is the number of data bytes that follow it.
		int msgLen = byteAt(index) & 0x0F;
		int len = msgLen + 1;
		fill(index + 1, len);
		// The checksum covers the opcode and data bytes. For opcode 0x62 at index 0 it spans bytes
		// 0 to 2 and is compared with byte 3, the last byte of the slice.
		int chk = checksum(index, len);
		XpressNetMessage msg = slice(2 + index + msgLen, index);
		if (chk == msg.getFirstDataByte()) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest("Reading: " + msg);
			}
			return msg;
		}
		if (LOG.isLoggable(Level.WARNING)) {
			LOG.warning(TextFormatter.toBinary(chk, 8, "Checksum not correct: "));
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Wrong message: " + msg);
			}
		}
		return null;
	}

}
