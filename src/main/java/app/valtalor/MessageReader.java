/*
 * Collects bytes up to the 0xFF terminator into a ValtaLorMessage and drops the terminator. More
 * than 32 bytes before it give null, and so does an empty frame, through slice.
 */
package app.valtalor;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

public final class MessageReader
	extends StreamReader<ValtaLorMessage>
{
	private final byte[] buffer=new byte[32];

	public MessageReader(BufferedStreamReader stream)
	{
		super(stream);
	}

	@Override
	public ValtaLorMessage get()
	{
		int value=readUnsignedByte();
		int cnt=0;
		while(value!=0xFF)
		{
			if(cnt>=buffer.length)
			{
				return null; // Nonsense
			}
			buffer[cnt++]=(byte)value;
			value=readUnsignedByte();
		}
		return ValtaLorMessage.slice(buffer,0,cnt);
	}
}
