package app.adapter;

import app.railway.control.Attribute;
import app.railway.control.Controller;
import app.util.ImmutableList2;

class PageLoader
implements ImmutableList2.IndexFunction {

	final Source hub;
	final Controller key;

	PageLoader(Source value, Controller inquiry) {
		hub = value;
		key  = inquiry;
	}

	/**
	 * The position is ignored, so elements come from hub in the order elementAt is called.
	 */
	@Override
	public Attribute elementAt(int position) {
		return hub.readAttribute(key);
	}
}
