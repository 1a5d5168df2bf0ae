/*
 * Returns the next string read from the shared Source, ignoring the inquiry argument.
 */
package app.adapter;

import app.railway.control.Typed;

class TextSupplier
implements Source.ValueReader {

	final Source hub;

	TextSupplier(Source value) {
		hub = value;
	}

	@Override
	public String read(Typed inquiry) {
		return hub.readString();
	}
}
