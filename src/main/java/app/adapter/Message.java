/*
 * Wraps a byte array whose byte 0 is a MessageCategory code and whose byte 1 is a MessageSubtype
 * code.
 */
package app.adapter;

import app.message.bytes.BinaryMessage;

import java.io.OutputStream;

public final class Message extends BinaryMessage {
	
	public Message(byte[] data) {
		
		super(data);
	}
	
	
	@Override
	public void writeTo(OutputStream stream) {
		
		try {
			
			int count = count();
			
			// OutputStream.write keeps only the low 8 bits, so these four calls emit count high
			// byte first, and 300 becomes 0, 0, 1, 44.
			stream.write(count >>> 24);
			stream.write(count >>> 16);
			stream.write(count >>> 8);
			stream.write(count);
			
			super.writeTo(stream);
		}
		catch(Throwable thr) {
			
			throw sneakyThrow(thr);
		}
	}
	
	
	public MessageSubtype getSubtype() {
		
		return MessageSubtype.fromCode(getUnsignedByte(1));
	}
	
	public MessageCategory getCategory() {
		
		return MessageCategory.fromCode(getUnsignedByte(0));
	}
	
	
	@Override
	public String toString() {
		
		return describe(getCategory().name() + "." + getSubtype().name(), 0);
	}
	
	
	/**
	 * Rethrows any Throwable, checked ones included, without declaring it, because the unchecked
	 * cast to T is erased at run time.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable>
			RuntimeException sneakyThrow(Throwable thr) throws T {
		
		throw (T) thr;
	}
}
