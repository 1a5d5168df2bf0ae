/*
 * Returns the next int from the shared Source boxed as Integer, ignoring the inquiry.
 */
package app.adapter;

import app.railway.control.Typed;

class CountSupplier
implements Source.ValueReader {

	final Source hub;

	CountSupplier(Source value) {
		hub = value;
	}

	@Override
	public Integer read(Typed inquiry) {
		return hub.readInt();
	}
}
