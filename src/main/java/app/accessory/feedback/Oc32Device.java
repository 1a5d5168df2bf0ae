/*
 * Serial connection for the OC32 interface, opened at 38400 baud with one stop bit, odd parity and
 * no flow control; it reports DeviceType.OC32 and returns a Decoder63Driver, created with this
 * device, as its response handler.
 */
package app.accessory.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class Oc32Device extends SerialConnection {
	
	private final Decoder63Driver io = new Decoder63Driver(this);

	public Oc32Device() {
		super(SerialSettings.createWithParity(BaudRate.BAUD_38400, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE), ConfigKey.PORT, ConfigKey.BAUDRATE);
	}
	
	@Override
	public DeviceType getType() {
		return DeviceType.OC32;
	}
	
	@Override
	public ChannelConfig getResponseHandler() {
		return io;
	}	
}
