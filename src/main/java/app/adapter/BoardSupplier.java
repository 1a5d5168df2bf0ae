/*
 * Answers any read by pulling ActionItems from the shared Source, ignoring the inquiry entirely.
 */
package app.adapter;

import app.railway.control.ActionItems;
import app.railway.control.Typed;

class BoardSupplier
implements Source.ValueReader {

	final Source hub;

	BoardSupplier(Source value) {
		hub = value;
	}

	@Override
	public ActionItems read(Typed inquiry) {
		return hub.readActionItems();
	}
}
