package app.feedback;

import app.io.BufferedStreamReader;

import java.util.logging.Logger;

/**
 * Message reader for serial mode.
 */

public final class Mx10SerialReader extends Mx10MessageReader {
	private static Logger LOG = Logger.getLogger(Mx10SerialReader.class.getName());

	protected Mx10SerialReader(final BufferedStreamReader originIn) {

		super(originIn);
	}


	@Override
	public Mx10Message get() {
			//try to read the start sequence 0x5A 0x32
		int data = readUnsignedByte();
		// The byte after the start byte is read only once data is 0x5A, and that read consumes it.
		while (data != 0x5A || (data == 0x5A && readUnsignedByte() != 0x32)) {
			//if it was not the start byte and the end of the stream was reached return null
			if(data != 0x5A && available() == 0){
				LOG.warning("End reached before finding start.");
				return null;
			}
			data = readUnsignedByte();
		}
		//read the real message
		final Mx10Message message = readMessage(readUnsignedByte());
		
		//skip the first byte of the trailing word
		readUnsignedByte();
		// Normally the trailer is 00 00 32 5A, which leaves end = 00 and err = 0x32. If a byte is
		// lost, end = 0x32 and err = 0x5A.
		int end = readUnsignedByte();
		int err = readUnsignedByte();
		if(err == 0x32){
			if(readUnsignedByte() == 0x5A){
				return message;
			}else{
				LOG.warning("No second end delimiter in message "+ message);
			}
		}else if (err == 0x5A && end == 0x32){
			//the trailing word is one byte short
			LOG.warning("Message is one byte too short "+ message);
			return message;
		}else{
			LOG.warning("No first end delimiter in message "+ message);
		}

		

		// On a bad trailer the decoded message is discarded.
		return null;
	}
}
