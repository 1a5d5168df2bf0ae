/*
 * Answers any read with Specifics taken from the shared Source, ignoring the inquiry argument.
 */
package app.adapter;

import app.control.Specifics;
import app.railway.control.Typed;

class ModelSupplier
implements Source.ValueReader {

	final Source hub;

	ModelSupplier(Source value) {
		hub = value;
	}

	@Override
	public Specifics read(Typed inquiry) {
		return hub.readSpecifics();
	}
}
