/*
 * Supplies list elements by reading the next item for the stored controller from the Source; the
 * position is not used, so elements follow call order.
 */
package app.adapter;

import app.railway.control.Attribute2;
import app.railway.control.Controller2;
import app.util.ImmutableList2;

class PageLoader
implements ImmutableList2.IndexFunction {

	final Source hub;
	final Controller2 key;

	PageLoader(Source value, Controller2 inquiry) {
		hub = value;
		key  = inquiry;
	}

	@Override
	public Attribute2 elementAt(int position) {
		return hub.readItem(key);
	}
}
