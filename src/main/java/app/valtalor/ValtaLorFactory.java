package app.valtalor;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Creates one ValtaLorSession per stream pair and offers only the feedback control type.
 */
public final class ValtaLorFactory
		extends DecoderController
{
	public ValtaLorFactory(BaseConnection connection)
	{
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams)
	{
		return new ValtaLorSession(streams,this);
	}

	@Override
	public boolean hasControlType(ControlType type)
	{
		return type==ControlType.FEEDBACKS;
	}
}
