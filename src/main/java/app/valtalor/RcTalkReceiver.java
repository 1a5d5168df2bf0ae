/*
 * Channel whose handleMessage hands every received message to the ValtaLorSession passed to its
 * constructor, which dispatches on the command byte.
 */
package app.valtalor;

import app.control.ErrorListener;
import app.control.StreamPair;

class RcTalkReceiver
	extends RcTalkChannel
{
	final ValtaLorSession session;

	RcTalkReceiver(ValtaLorSession session, StreamPair streams, ErrorListener errlis)
	{
		super(streams,errlis);
		this.session=session;
	}

	@Override
	protected void handleMessage(ValtaLorMessage message)
	{
		session.handleMessage(message);
	}
}
