/*
 * Answers any read with the SignalHandler from the Source's condition reader, ignoring the
 * inquiry.
 */
package app.adapter;

import app.railway.control.SignalHandler;
import app.railway.control.Typed;

class BusSupplier
implements Source.ValueReader {

	final Source hub;

	BusSupplier(Source value) {
		hub = value;
	}

	@Override
	public SignalHandler read(Typed inquiry) {
		return hub.readCondition();
	}
}
