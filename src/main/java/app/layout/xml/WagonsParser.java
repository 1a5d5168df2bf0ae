/*
 * Reads a wagons element, passing each wagon child to a WagonParser.
 */
package app.layout.xml;

import app.railway.control.Wagon;

public final class WagonsParser extends ItemLoader<Wagon> {
    public WagonsParser(LayoutSource context) {
        super(context, "wagons", new WagonParser(context));
    }
}
