/*
 * Sets up an ItemLoader for the "car-routes" element, using a RouteLoader for its items.
 */
package app.layout.xml;

import app.railway.control.Platform;

public final class CarRouteListParser extends ItemLoader<Platform> {
    public CarRouteListParser(LayoutSource owner) {
        super(owner, "car-routes", new RouteLoader(owner));
    }
}
