/*
 * Station session whose setup depends on the owning DecoderFactory's getCurrentState() flag. It
 * converts between speeds and step counts through SpeedStepConverter, maps each protocol to a
 * two-number loco configuration, joins received packets into one text line, and widens the sensor
 * layout when a larger slot count arrives.
 */
package app.valtalor;

import app.control.session.AbstractStation;
import app.control.StreamPair;
import app.control.SpeedStepConverter;
import app.project.Version;
import app.railway.control.Locomotive;
import app.railway.control.TrackType;
import app.util.TextFormatter;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.List;

public final class DecoderSession
		extends AbstractStation
{
	private volatile int slotCount;
	private Version version;

	public DecoderSession(StreamPair streams, DecoderFactory controller)
	{
		// A true flag gives 24 as the third argument and a false flag gives 8; the flag itself is
		// also passed as the fifth argument.
		super(streams,controller,(controller.getCurrentState() ? 24 : 8),false,controller.getCurrentState(),false);
	}

	@Override
	protected void initFeedbacks() throws IOException
	{
		setSensorModules(3,1);
		super.initFeedbacks();
	}

	@Override
	protected final int getSpeedStepLimit(ProtocolAddress locomotive, int steps)
	{
		// Step counts below two mean stop, so 0 is returned without calling the converter.
		return steps<2 ? 0 : SpeedStepConverter.stepToSpeed(steps,resolveAddress(locomotive));
	}

	@Override
	protected void setLocoProtocol(int address, ProtocolAddress target) throws IOException
	{
		int protocol;
		int ufs;

		switch(target.getProtocol())
		{
		case MOTOROLA:

			MotorolaAddress mAddr=(MotorolaAddress)target;

			protocol=(mAddr.isOld() ? 1 : 2);
			// Old Motorola addresses use protocol 1 and newer ones use 2; the M27 constant is sent
			// as 28 instead of its own number.
			ufs=(mAddr==MotorolaAddress.M27_ADDRESS ? 28 : target.getNumber());
			break;

		case DCC:

			protocol=3;
			ufs=target.getNumber();
			break;

		case MFX:

			protocol=0;
			ufs=126;
			break;

		default:
			protocol=0;
			ufs=14;
			break;
		}
		setLocoConfig(address,protocol,ufs);
	}

	@Override
	protected void handleService(TrackType mode, int channel) throws IOException
	{
		setServiceMode(mode,channel);
	}

	@Override
	protected void handlePackets(List<byte[]> packets)
	{
		String[] text={"Version","Serial"};

		StringBuilder b=new StringBuilder();
		int i=0;
		for(byte[] packet: packets)
		{
			int length=packet.length;
			if(i>0) b.append(", ");
			// Only the first two packets get labels, and only a first packet of at least two bytes
			// is decoded as a version. For example, three packets give Version=..., Serial=<hex>,
			// <hex>.
			if(i<text.length)
			{
				b.append(text[i]).append('=');
			}
			if(i==0 && length>=2)
			{
				version=AbstractStation.decodeAddress(packet,0,length);
				version.appendTo(b,"");
			}	else TextFormatter.appendHex(b,packet,0,length);

			++i;
		}
		sendText(b.toString());
	}

	@Override
	protected final int calcSpeedSteps(ProtocolAddress locomotive, int speed)
	{
		return speed<=0 ? 0 : SpeedStepConverter.speedToStep(speed,resolveAddress(locomotive));
	}

	public final int stopEventTimer()
	{
		return slotCount;
	}

	@Override
	protected final boolean isSpeedStepSupported(Locomotive loco)
	{
		return false;
	}

	@Override
	protected void onSlotCount(int maxOutput) throws IOException
	{
		// Counts that are not larger than the stored one are ignored. For example, with 4 stored,
		// a report of 6 calls setSensorModules(0,12) and stores 6.
		if(maxOutput>stopEventTimer())
		{
			setSensorModules(0,maxOutput*2);
			sendTurnout(maxOutput);
		}
	}

	public void sendTurnout(int maxOutput)
	{
		slotCount=maxOutput;
	}
}
