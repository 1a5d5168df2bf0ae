/*
 * Reads an enum bit set from the Source, using the inquiry's element type to pick the enum.
 */
package app.adapter;

import app.railway.control.Typed;

class Resolver
implements Source.ValueReader {

	final Source hub;

	Resolver(Source value) {
		hub = value;
	}

	@Override
	public Object read(Typed inquiry) {
		return hub.readEnumBitSet(inquiry.getElementType());
	}
}
