/*
 * Loads Vehicle items from a "train-routes" element, reading each with RouteParser. withName
 * derives a parser for another tag that reuses the same item handler.
 */
package app.layout.xml;

import app.railway.control.Vehicle;
import app.xml.ElementHandler;

public final class TrainRoutesParser extends ItemLoader<Vehicle> {
	public TrainRoutesParser(LayoutSource source) {
		this(source, "train-routes", new RouteParser(source));
	}

	private TrainRoutesParser(LayoutSource source, String tagName, ElementHandler<Vehicle> itemHandler) {
		super(source, tagName, itemHandler);
	}

	public TrainRoutesParser withName(String tagName) {
		// Asking for the current name returns this instance. For example, withName("train-routes")
		// on the default parser returns itself, while withName("routes") builds a new parser.
		return tagName.equals(getTagName()) ? this : new TrainRoutesParser(processor, tagName, itemHandler);
	}
}
