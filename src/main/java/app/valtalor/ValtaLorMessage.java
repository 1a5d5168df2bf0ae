/*
 * Byte message whose first byte is the command and whose remaining bytes are the payload. Data
 * accessors index from one past the command, and isAnswerTo pairs sent commands with reply codes.
 */
package app.valtalor;

import app.message.bytes.SizedMessage;

public final class ValtaLorMessage
		extends SizedMessage
{
	private ValtaLorMessage(byte[] content)
	{
		super(content);
	}

	public static ValtaLorMessage slice(byte[] data, int offset, int length)
	{
		// A zero or negative length gives null, not an empty message.
		if(length<=0)	return null;

		byte[] blob=new byte[length];
		for(int i=0; i<length; ++i) blob[i]=data[offset+i];
		return new ValtaLorMessage(blob);
	}

	public static ValtaLorMessage ofByte(int value)
	{
		byte[] blob={(byte)value};
		return new ValtaLorMessage(blob);
	}

	public boolean isAnswerTo(ValtaLorMessage message)
	{
		int command=getCommand();
		int request=message.getCommand();
		// Called on the sent command with the candidate reply: exactly 0x60 expects 0xFD, any
		// 0x40–0x5F expects 0xFC, and any 0xA0–0xBF expects 0xD1.
		if(command==0x60) return request==0xFD;
		switch(command & 0xE0)
		{
		case 0x40: return request==0xFC;
		case 0xA0: return request==0xD1;
		default: return false;
		}
	}

	@Override
	public final int payloadLength()
	{
		return count()-1;
	}

	public int getCommand()			{ return getUnsignedByte(0); }
	public boolean isCommand()
	{
		int code=getCommand() & 0xE0;
		return code==0x60 || code==0x40 || code==0xA0;
	}

	public final int getDataByte(int position)
	{
		return getUnsignedByte(position+1);
	}

	public final int getDataWord(int position)
	{
		return readShortBE(position+1);
	}

	@Override
	public String toString()
	{
		return describe("RC-Link",0);
	}
}
