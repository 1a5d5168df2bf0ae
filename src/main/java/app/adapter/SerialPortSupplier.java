/*
 * Answers any read with SerialSettings taken from the shared Source, ignoring the inquiry type
 * argument entirely.
 */
package app.adapter;

import app.railway.control.Typed;
import nl.gallafen.communication.serial.SerialSettings;

class SerialPortSupplier
implements Source.ValueReader {

	final Source hub;

	SerialPortSupplier(Source value) {
		hub = value;
	}

	@Override
	public SerialSettings read(Typed inquiry) {
		return hub.readSerialSettings();
	}
}
