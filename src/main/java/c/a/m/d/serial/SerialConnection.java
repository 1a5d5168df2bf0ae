/*
 * Serial device of type MRDIRECT, preset to 19200 baud, two stop bits, no parity and RTS/CTS flow
 * control. It creates one ControllerStation bound to itself and hands it out as its response
 * handler.
 */
package c.a.m.d.serial;

import app.control.DeviceType;
import app.control.session.ControllerStation;
import app.control.session.SerialDeviceBase;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

final public class SerialConnection extends SerialDeviceBase {

	private final ControllerStation streamReader;

	public SerialConnection() {
		// Only port, baud rate and flow control are passed as configurable keys, so stop bits and
		// parity stay at these presets.
		super(SerialSettings.createWithParity(
			BaudRate.BAUD_19200,
			StopBits.TWO_BITS,
			Parity.NONE,
			FlowControl.RTS_CTS),
			ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
		streamReader = new ControllerStation(this);
	}

	@Override
	public ControllerStation getResponseHandler() {
		return streamReader;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.MRDIRECT;
	}
}
