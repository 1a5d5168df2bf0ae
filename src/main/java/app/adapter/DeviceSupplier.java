/*
 * Answers any read with a decoder Address taken from the shared Source, ignoring the inquiry.
 */
package app.adapter;

import app.railway.control.Typed;
import train.net.protocol.Address;

class DeviceSupplier
implements Source.ValueReader {

	final Source hub;

	DeviceSupplier(Source value) {
		hub = value;
	}

	@Override
	public Address read(Typed inquiry) {
		return hub.readDecoderAddress();
	}
}
