/*
 * Serial device reported as DeviceType.TAMS. It builds one DecoderFactory with itself as the
 * connection, and getResponseHandler returns that same factory on every call, so every session it
 * creates reads the same getCurrentState() flag.
 */
package app.valtalor;

import app.control.DeviceType;
import app.control.session.BaseSerialDevice;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class TamsConnection extends BaseSerialDevice
{
	private final DecoderFactory definition;

	public TamsConnection()
	{
		// 57600 baud, one stop bit, no parity, RTS/CTS. Unlike ValtaLorConnection, this passes no
		// config keys.
		super(SerialSettings.createWithParity(BaudRate.BAUD_57600, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
		definition=new DecoderFactory(this);
	}

	@Override
	public DecoderFactory getResponseHandler()
	{
		return definition;
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.TAMS;
	}
}
