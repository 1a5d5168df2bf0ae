/*
 * Answers any read with BoosterLimits taken from the shared Source, ignoring the inquiry type
 * entirely.
 */
package app.adapter;

import app.railway.control.BoosterLimits;
import app.railway.control.Typed;

class InterfaceSupplier
implements Source.ValueReader {

	final Source hub;

	InterfaceSupplier(Source value) {
		hub = value;
	}

	@Override
	public BoosterLimits read(Typed inquiry) {
		return hub.readBoosterLimits();
	}
}
