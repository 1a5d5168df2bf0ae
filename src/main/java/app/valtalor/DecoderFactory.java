/*
 * Session policy that creates a DecoderSession for each stream pair and caps speed by locomotive
 * protocol: DCC gets 29 or 17 and MFX 32 or 16, depending on getCurrentState(), and every other
 * protocol gets 5.
 */
package app.valtalor;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.control.session.Protocol50Policy;
import train.net.protocol.ProtocolAddress;

public final class DecoderFactory
	extends Protocol50Policy
{
	public DecoderFactory(BaseConnection connection)
	{
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams)
	{
		return new DecoderSession(streams,this);
	}

	@Override
	public int getSpeedCap(ProtocolAddress locomotive)
	{
		switch(locomotive.getProtocol())
		{
		case DCC:	return (getCurrentState() ? 29 : 17);
		case MFX:	return (getCurrentState() ? 32 : 16);
		default:	return 5;
		}
	}
}
