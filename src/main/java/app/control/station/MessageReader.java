/*
 * Reads one message per get() call from the device stream into a fixed 1024-byte buffer and turns
 * it into an Hsi88Message. The first byte selects the format: 'm'/'i' carry a size byte plus three
 * bytes per entry, 's'/'t' only a size byte, and 'V'/'v' text up to a carriage return. After the
 * fixed-length kinds, the rest of the line up to CR is consumed and any extra bytes are logged.
 * Unknown or CR-first messages yield null, and every call overwrites the shared buffer.
 */
package app.control.station;

import app.io.BufferedStreamReader;
import app.control.StreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/// Reads messages from a device stream.
public final class MessageReader extends StreamReader<Hsi88Message>
{
	private static final Logger logger = Logger.getLogger(MessageReader.class.getName());
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	private final byte[] buffer = new byte[1024];
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public MessageReader(BufferedStreamReader reader)
	{
		super(reader);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	private void logExtraBytes(int size)
	{
		// Consumes the rest of the line up to CR; a result beyond size means unexpected trailing
		// bytes, which are logged in hex after the message bytes.
		final int eof = readUntilCr(size);
		
		if(eof > size && logger.isLoggable(Level.WARNING))
		{
			// Bytes past the buffer end were counted but not stored, so logging is capped at the
			// buffer length.
			final int toLog = Math.min(eof, buffer.length);
			final String bytes = TextFormatter.toHex(buffer, 0, size, "Message: ", " ") + TextFormatter.toHex(buffer, size, toLog, ", Extra: ", " ");
			logger.warning(bytes);
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public Hsi88Message get()
	{
		int result = 0;

	    final int cmd = readUnsignedByte();
	    
		// Detect erroneous start of a new message
		if(cmd == '\r')
		{
				logger.config("Start with CR in reading message");
		}
		else
		{
			buffer[0] = (byte)cmd;
			
			switch (cmd)
			{
				case 'm':
				case 'i':
					{
						final int size = readUnsignedByte();
						
						buffer[1] = (byte)size;
						// Three bytes per entry follow the command and size bytes: size 2 reads 6
						// bytes and gives 8. The largest size, 255, needs 767 bytes, which fits
						// the buffer.
						result = readFully(buffer, 2, size * 3) + 2;
						
						logExtraBytes(result);
					}
					break;
					
				case 'V':
				case 'v':
					// Text starts at index 1 after the command byte and stops before CR, which is
					// not stored.
					result = readUntilCr(1);
					
					if(result > buffer.length)
					{
						logger.warning("Version longer than buffer can hold: " + result);
						// Longer text was counted but truncated, so the length is capped to what
						// was stored.
						result = buffer.length;
					}
					
					break;
				
				case 's':
				case 't':
					{
						final int size = readUnsignedByte();
					    buffer[1] = (byte)size;
					    
					    // Only the command and size bytes make up the message.
					    result = 2;
						
						logExtraBytes(result);
					}
					break;
				
				default:
					{
						// Skips the rest of the line so the next get() starts at a new message;
						// result stays 0, so null is returned.
						final int eof = readUntilCr(1);
						
						if(logger.isLoggable(Level.CONFIG))
						{
							final int toLog = Math.min(eof, buffer.length);
							logger.config(TextFormatter.toHex(buffer, 0, toLog, "Unknown message: ", " "));
						}
					}
					break;
			}
		}

		// Zero length, from a CR-first or unknown message, gives null.
		return result > 0 ? Hsi88Message.fromBytes(buffer, 0, result) : null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	/// \param size Message size in bytes
	private int readUntilCr(int size)
	{
		// Stores each byte at position size while it fits, counts every byte, and returns the
		// position after the last one. CR ends the loop without being stored, so called with 8 and
		// a next byte of CR, it returns 8.
		for(;;)
		{
			final int nextByte = readUnsignedByte();
			
			if(nextByte == '\r')
				break;
			
			if(size < buffer.length)
				buffer[size] = (byte)nextByte;
			
			size ++;
		}
		
		return size;
	}
}
