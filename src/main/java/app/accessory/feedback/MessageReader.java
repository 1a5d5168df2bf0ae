/*
 * Reads one framed message per call. It skips bytes with the top bit set until a header arrives,
 * then works out the data count from the header and reads the data and checksum. If the checksum
 * fails it returns null.
 */
package app.accessory.feedback;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads messages from the input stream.
 */
public final class MessageReader extends StreamReader<Message>
{
	private static Logger logger = Logger.getLogger(MessageReader.class.getName());
	// Header, up to 39 data elements and the checksum.
	private final byte[] buffer = new byte[41];

	public MessageReader(BufferedStreamReader base)
	{
		super(base);
	}

	@Override
	public Message get()
	{
		int tag;
		// 1. Read header
		do
		{
			tag = readUnsignedByte();
		}
		while ((tag & 0x80) != 0);
		int top = tag & 7;
		boolean longForm = (tag & 8) == 0;
		if (longForm)
		{
			// Long form example: header 0x15 has bit 3 clear, so top = 5 + (16 >>> 1) + 8 = 21.
			// The largest count is 7 + 24 + 8 = 39, which fits the 41-byte buffer.
			top += (tag & 48) >>> 1;
			top += 8;
		}
		// 2. Read data
		buffer[0] = (byte)tag;
		readFully(buffer, 1, top + 1);
		// 3. Test completeness and correctness
		Message message = Message.slice(buffer, 0, top + 2);
		byte sum = Checksum.sum(buffer, 0, top + 2);
		// A frame is accepted only when the low seven bits of the sum over header, data and
		// checksum are zero.
		if ((sum & 127) != 0)
		{
			if (logger.isLoggable(Level.WARNING) == true)
			{
				logger.warning(TextFormatter.toBinary(sum, 8, "Checksum not correct: "));
				if (logger.isLoggable(Level.FINE) == true)
				{
					logger.fine("Wrong message: " + message);
				}
			}
			message = null;
		}
		return message;
	}
}
