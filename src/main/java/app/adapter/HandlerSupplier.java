/*
 * Answers any read with a HostPort taken from the shared Source, ignoring the inquiry argument.
 */
package app.adapter;

import app.discovery.HostPort;
import app.railway.control.Typed;

class HandlerSupplier
implements Source.ValueReader {

	final Source hub;

	HandlerSupplier(Source value) {
		hub = value;
	}

	@Override
	public HostPort read(Typed inquiry) {
		return hub.readHostPort();
	}
}
