package app.adapter;

import app.io.BinaryReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MessageReader {
	
	public MessageReader(InputStream stream) {
		
		this.buffer = new BinaryReader(stream);
	}
	
	
	// declares the IOException (SocketException, EOFException) that BinaryReader throws unchecked (sneaky), so the
	// receive loops of ClientHandler and ClientConnection can catch it
	public Message readMessage() throws IOException {
		
		int length = buffer.readInt();
		
		if(length < 0)
			throw new IllegalStateException("invalid message length: " + length);
		
		// Starts at no more than 64 KiB and doubles, so a large declared length is not allocated
		// before its bytes arrive. For example, 200000 grows 65536, 131072, 200000.
		byte[] buf = new byte[Math.min(length, CHUNK_SIZE)];
		int read = 0;
		
		while(read < length) {
			
			// The long arithmetic stops the doubling from overflowing int near Integer.MAX_VALUE.
			if(read == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min(length, (long) buf.length * 2));
			
			int count = buf.length - read;
			
			buffer.readFully(buf, read, count);
			read += count;
		}
		
		return new Message(buf);
	}
	
	
	private static final int CHUNK_SIZE = 64 * 1024;
	
	private final BinaryReader buffer;
}
