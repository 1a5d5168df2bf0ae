/*
 * Reads the train-types element, giving ItemLoader a TrainTypeHandler for the same layout.
 */
package app.layout.xml;

import app.railway.control.Vehicle2;

public final class TrainTypesHandler extends ItemLoader<Vehicle2> {

	public TrainTypesHandler(LayoutSource layout) {
		super(layout, "train-types", new TrainTypeHandler(layout));
	}
}
