/*
 * Answers any read with the Configuration2 read from the shared Source, ignoring the inquiry.
 */
package app.adapter;

import app.railway.control.Configuration2;
import app.railway.control.Typed;

class TrackSupplier
implements Source.ValueReader {

	final Source hub;

	TrackSupplier(Source value) {
		hub = value;
	}

	@Override
	public Configuration2 read(Typed inquiry) {
		return hub.readConfiguration();
	}
}
