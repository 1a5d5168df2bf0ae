/*
 * Answers any read with FeedbackOffsets taken from the shared Source, ignoring the inquiry type
 * argument entirely.
 */
package app.adapter;

import app.railway.control.FeedbackOffsets;
import app.railway.control.Typed;

class RegistrySupplier
implements Source.ValueReader {

	final Source hub;

	RegistrySupplier(Source value) {
		hub = value;
	}

	@Override
	public FeedbackOffsets read(Typed inquiry) {
		return hub.readFeedbackOffsets();
	}
}
