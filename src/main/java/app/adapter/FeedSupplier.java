/*
 * Answers any read with the ImageFile taken from the shared Source, ignoring the inquiry argument.
 */
package app.adapter;

import app.railway.control.ImageFile;
import app.railway.control.Typed;

class FeedSupplier
implements Source.ValueReader {

	final Source hub;

	FeedSupplier(Source value) {
		hub = value;
	}

	@Override
	public ImageFile read(Typed inquiry) {
		return hub.readImage();
	}
}
