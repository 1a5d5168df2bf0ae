package app.adapter;

import app.railway.model.control.Attribute;
import app.railway.model.control.Controller;
import app.railway.util.ImmutableList;

class PageLoader
implements ImmutableList.IndexFunction {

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
