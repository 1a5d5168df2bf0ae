/*
 * Serial link to the SPROG adapter, fixed at 9600 baud with one stop bit, no parity and no flow
 * control. It passes the port and baud-rate keys to the superclass and hands sessions out through
 * its SprogFactory.
 */
package c.a.m.railcontrol.sprog;

import app.control.DeviceType;
import app.control.SerialConnection;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/**
 * Connection with a SPROG DCC adapter.
 */
public final class SprogConnection extends SerialConnection {

	private final SprogFactory factory;

	public SprogConnection() {
		super(64, SerialSettings.createWithParity(
				BaudRate.BAUD_9600, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE),
				ConfigKey.PORT, ConfigKey.BAUDRATE);
		// The factory is built after the superclass constructor, so it receives this connection
		// with its serial settings already in place.
		factory = new SprogFactory(this);
	}

	@Override
	public SprogFactory getResponseHandler() {
		return factory;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.SPROG;
	}

}
