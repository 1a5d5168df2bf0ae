package app.layout.xml;

import app.railway.control.Segment;

/**
 * Parses the list of trains.
 */
public final class TrainsHandler extends ItemLoader<Segment> {

	public TrainsHandler(LayoutSource layout) {
		// Each child of "trains" is parsed by TrainParser.
		super(layout, "trains", new TrainParser(layout));
	}
}
