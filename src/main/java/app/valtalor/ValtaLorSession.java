/*
 * Controller session that talks to the device through an RcTalkReceiver. Incoming frames reach
 * handleMessage, which dispatches on the command byte to decoders for detector occupancy, CV
 * values, diagnosis or system info. getOutput runs the start-up sequence: it discards pending
 * input, requests system info with 0x60, sends 0x20 and then switches power to GO. close sends
 * 0x21 before the superclass closes.
 */
package app.valtalor;

import app.control.AbstractController;
import app.control.PowerState;
import app.control.StreamPair;
import app.project.Version;
import app.railway.control.LocationRef;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValtaLorSession
	extends AbstractController
{
	private static Logger logger=Logger.getLogger(ValtaLorSession.class.getName());
	private final RcTalkChannel talk;

	protected ValtaLorSession(StreamPair streams, ValtaLorFactory definition)
	{
		super(definition);

		definition.getHandler();
		this.talk=new RcTalkReceiver(this,streams,definition);
	}

	private void requestStatus()
	{
		// A 0x60 request is answered by an 0xFD frame, so a reply that arrives within the
		// two-second wait is decoded as system info here; otherwise nothing happens.
		ValtaLorMessage message=requestMessage(0x60);
		if(message!=null) handleSystem(message);
	}

	private void handleAddress(ValtaLorMessage message)
	{
		if(message.payloadLength()<3)
		{
			logger.warning("Address message to small: "+message);
			return;
		}
		// The payload holds the input number in byte 0 and a big-endian token in bytes 1–2.
		int input=message.getDataByte(0);
		int token=message.getDataWord(1);

		// Token 0 releases the detector, and 0x7777 marks it occupied without a locomotive.
		if(token==0x0000)
		{
			applyToOutput(input,false,Occupancy.none());
			if(logger.isLoggable(Level.INFO))
			{
				logger.info("Detector "+input+" released");
			}
		}	else
			if(token==0x7777)
		{
			applyToOutput(input,true,Occupancy.none());
			if(logger.isLoggable(Level.INFO))
			{
				logger.info("Detector "+input+" activated by unknown loc");
			}
		}	else
		{
			// low 14 bits: loc address, top bit: polarity
			int address=token & 0x3FFF;
			// For example, token 0x8123 gives address 0x0123 = 291 with INVERTED polarity.
			Polarity polarity=((token & 0x8000)!=0 ? Polarity.INVERTED : Polarity.NORMAL);

			applyToOutput(input,true,LocationRef.create(address,polarity));
			if(logger.isLoggable(Level.INFO))
			{
				logger.info("Detector "+input+" shows loc address "+address+", polarity="+polarity);
			}
		}
	}

	private void handleCv(ValtaLorMessage message)
	{
		if(message.payloadLength()<2)
		{
			logger.warning("CV message to small: "+message);
			return;
		}
		int input=message.getDataByte(0);
		int value=message.getDataByte(1);

		applyAddressState(input,value);
		if(logger.isLoggable(Level.INFO))
		{
			logger.info("Detector "+input+" shows cv value "+value);
		}
	}

	private void handleDiagnosis(ValtaLorMessage message)
	{
		if(message.payloadLength()<10)
		{
			logger.warning("Diagnosis message to small: "+message);
			return;
		}

		// Fields come from payload positions 0–1, 3–4, 6, 7 and 9, hence the ten-byte minimum; the
		// values are only logged.
		int address1=message.getDataWord(0);
		int address2=message.getDataWord(3);
		int status=message.getDataByte(6);
		int alive=message.getDataByte(7);
		int oscCal=message.getDataByte(9);

		if(logger.isLoggable(Level.CONFIG))
		{
			logger.info("Diagnosis: "
				+"address1="+address1
				+", address2="+address2
				+", status="+status
				+", alive="+alive
		    +", oscCal="+oscCal
			);
		}
	}

	private final void handleSystem(ValtaLorMessage message)
	{
		if(message.payloadLength()<4)
		{
			logger.warning("System message to small: "+message);
			return;
		}
		int serial=message.getDataWord(0);
		int softver=message.getDataByte(2);
		int hardver=message.getDataByte(3);

		// Each version byte holds major and minor as decimal digits, so 23 becomes
		// Version.of(2,3).
		Version swv=Version.of(softver/10,softver%10);
		Version hwv=Version.of(hardver/10,hardver%10);

		StringBuilder builder=new StringBuilder();
		builder.append("Software=");
		swv.appendTo(builder,"");
		builder.append(", Hardware=");
		hwv.appendTo(builder,"");
		String info=builder.append(", Serial=").append(serial).toString();

		sendText(info);
		if(logger.isLoggable(Level.CONFIG))
		{
			logger.config("RC-Link version: "+info);
		}
	}

	private ValtaLorMessage requestMessage(int command)
	{
		return talk.exchange(ValtaLorMessage.ofByte(command));
	}

	@Override
	public void flush()
	{
		dispatch(PowerState.GO);
		logger.config("RCTalk -> GO");
	}

	@Override
	protected void initializeDevices()
	{
		talk.closeOnce();
	}

	@Override
	public void setTimeout(int slot)
	{
		if(logger.isLoggable(Level.FINE))
		{
			logger.fine("Check feedback module "+slot);
		}
	}

	protected void handleMessage(ValtaLorMessage message)
	{
		// 0xFA is only logged; unrecognised codes are logged at FINE and dropped.
		switch(message.getCommand())
		{
		case 0xFA:
			logger.config("RC-Link standby");
			break;
		case 0xFC:
			handleAddress(message);
			break;
		case 0xFE:
			handleCv(message);
			break;
		case 0xD1:
			handleDiagnosis(message);
			break;
		case 0xFD:
			handleSystem(message);
			break;
		default:
			logger.fine("Unknown: "+message);
			break;
		}
	}

	@Override
	public void getOutput() throws IOException
	{
		// Progress goes 0, 20, 40, 100. Pending input is discarded first so stale bytes are not
		// read as replies to these requests.
		sendStatus(0);

		talk.flushInput();

		sendStatus(20);
		requestStatus();

		sendStatus(40);
		// 0x20 is not a command code for isCommand, so this sends without waiting for or returning
		// a reply.
		requestMessage(0x20);

		sendStatus(100);
		flush();
	}

	@Override
	public void close() throws IOException
	{
		// Sent before super.close(); like 0x20, it is not a command code, so no reply is awaited.
		requestMessage(0x21);
		super.close();
	}

	@Override
	public void stop()
	{
		dispatch(PowerState.STOP);
		logger.config("RCTalk -> STOP");
	}
}
