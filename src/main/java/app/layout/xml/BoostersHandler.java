/*
 * Builds a loader for the boosters element that hands each item to a BoosterHandler.
 */
package app.layout.xml;

import app.railway.control.Block2;

public final class BoostersHandler extends ItemLoader<Block2> {

    public BoostersHandler(final LayoutSource context) { super(context, "boosters", new BoosterHandler(context)); }
}
