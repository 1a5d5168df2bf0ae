/*
 * Answers any read with TrainSpeeds from the Source's transform reader, ignoring the inquiry
 * argument.
 */
package app.adapter;

import app.railway.control.Typed;
import app.railway.control.TrainSpeeds;

class ViewSupplier
implements Source.ValueReader {

	final Source hub;

	ViewSupplier(Source value) {
		hub = value;
	}

	@Override
	public TrainSpeeds read(Typed inquiry) {
		return hub.readTransform();
	}
}
