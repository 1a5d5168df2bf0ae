/*
 * Serial-port connection to BrivoMex that creates one BrivoMexFeatures object in its constructor,
 * from this connection and a new-functions flag, and returns it as the session's response handler.
 * The public constructor sets 19200 baud, one stop bit, no parity and RTS/CTS flow control.
 * Subclasses supply their own settings, their own flag and the config keys they expose.
 */
package app.brivomex;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/**
 * Een aansluiting op BrivoMex via een seriële poort. BrivoMex kan hiermee
 * bediend worden.
 *
 */
public class BrivoMexSerialPort extends SerialConnection implements BrivoMexSession {
	// ======================================================================
	// Instance variables
	private final BrivoMexFeatures protocol;

	// ======================================================================
	// Constructors
	public BrivoMexSerialPort() {
		// The listed config keys are port, baud rate, stop bits and flow control; parity is not
		// among them.
		this(false, SerialSettings.createWithParity(BaudRate.BAUD_19200, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS),
				ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.STOPBITS, ConfigKey.FLOWCONTROL);
	}
	
	protected BrivoMexSerialPort(boolean newFunctions, SerialSettings settings, ConfigKey... keys) {
		super(128, settings, keys);
		protocol = new BrivoMexFeatures(this, newFunctions);
	}

	// ======================================================================
	// Methods

	@Override
	public final BrivoMexFeatures getResponseHandler() {
		// Final, so subclasses share the handler built in the constructor and cannot replace it.
		return protocol;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.BRIVOMEX;
	}

}
