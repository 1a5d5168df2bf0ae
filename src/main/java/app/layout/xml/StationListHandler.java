/*
 * Builds a loader for the stations element that hands each entry to a StationHandler.
 */
package app.layout.xml;

import app.railway.control.Train;

public final class StationListHandler extends ItemLoader<Train> {

    public StationListHandler(final LayoutSource context) { super(context, "stations", new StationHandler(context)); }
}
