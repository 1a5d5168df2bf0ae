/*
 * Answers any read with DelayTimes taken from the shared Source, ignoring the inquiry type
 * argument.
 */
package app.adapter;

import app.railway.control.DelayTimes;
import app.railway.control.Typed;

class StoreSupplier
implements Source.ValueReader {

	final Source hub;

	StoreSupplier(Source value) {
		hub = value;
	}

	@Override
	public DelayTimes read(Typed inquiry) {
		return hub.readDelayTimes();
	}
}
