package extended.slx;

import app.control.StreamReader;
import app.io.BufferedStreamReader;
import lombok.SneakyThrows;

import java.io.EOFException;

/**
 * This class represents a reader for Extended Selectrix messages.
 * 
 */
public class SlxMessageReader extends StreamReader<SlxMessage> {

	/**
	 * The data buffer.
	 */
	private final byte[] buffer;

	/**
	 * Creates a reader.
	 * 
	 * @param reader the reader
	 * @param length the buffer length
	 */
	public SlxMessageReader(final BufferedStreamReader reader, final int length) {
		super(reader);
		
		buffer = new byte[length];
	}
	
    /**
     * Waits for the next event.
     * 
     * @return the event
     */
    @Override
    @SneakyThrows
    public SlxMessage get() {
        final byte[] data = buffer;

        final int len =
                readFully(data, 0, data.length);

        // A short read is reported as end of stream instead of returning a partial frame.
        if (len != data.length)
            throw new EOFException("Could not read enough data");

        final int busNumber;
        final int address;
        final int value;

        // Three-byte frames hold bus, address and value. Two-byte frames carry the bus in bit 7 of
        // the first byte, e.g. 0x85 0x40 is bus 1, address 5, value 64.
        if (len > 2) {
            busNumber = data[0] & 0x7f;
            address = data[1] & 0x7f;
            value = data[2] & 0xff;

        } else {
            busNumber = (data[0] >>> 7) & 1;
            address = data[0] & 0x7f;
            value = data[1] & 0xff;

        }

        return SlxMessage.readResponse(busNumber, address, value);
    }

}
