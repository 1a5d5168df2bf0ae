/*
 * Named channel that reads terminator-framed messages through a MessageReader and offers a
 * synchronized send-and-wait exchange, during which unrelated incoming messages are queued for
 * normal handling.
 */
package app.valtalor;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

import java.util.logging.Logger;

public	abstract class RcTalkChannel
	extends ReadingChannel<ValtaLorMessage>
{
	private static Logger logger=Logger.getLogger(RcTalkChannel.class.getName());
	private final MessageReader reader;

	public RcTalkChannel(StreamPair streams, ErrorListener errlis)
	{
		super("RC-Talk",streams,errlis);
		reader=new MessageReader(streams.getInput());
	}

	protected final synchronized ValtaLorMessage exchange(ValtaLorMessage message)
	{
		send(message);

		ValtaLorMessage response=null;
		// Non-command messages are only sent, and null is returned at once.
		if(message.isCommand())
		{
			long millis=System.currentTimeMillis();
			// wait up to 2 seconds for the matching reply
			long stop=millis+2000L;

			BinaryMessage reply=poll(stop);
			// All polls share one deadline; a null poll ends the loop and the call returns null.
			while((response=(ValtaLorMessage)reply)!=null && !message.isAnswerTo(response))
			{
				logger.fine("Intermediate processing of "+response);
				enqueue(response);
				reply=poll(stop);
			}
		}
		return response;
	}

	@Override
	protected final synchronized ValtaLorMessage next()
	{
		return reader.get();
	}
}
