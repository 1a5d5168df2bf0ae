/*
 * Serial connection settings for OM32 modules: 19200 baud, one stop bit, odd parity and no flow
 * control, with port and baud rate as the configurable keys. Its response handler is an Oc32Config
 * bound to this connection.
 */
package app.accessory.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/**
 * Object to persist the OM32 controller specs
 */
public final class OM32Device extends SerialConnection {

	private final Oc32Config controller;

	public OM32Device() {
		super(
			SerialSettings.createWithParity(BaudRate.BAUD_19200, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE),
			ConfigKey.PORT, ConfigKey.BAUDRATE
		);
		// Created after super so the config can be given this fully built connection.
		controller = new Oc32Config(this);
	}

	@Override
	public Oc32Config getResponseHandler() {
		return controller;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.OM32;
	}
}
