package app.layout.xml;

import app.railway.control.Platform;
import app.railway.control.RouteChain;

/**
 * Builds a route chain.
 */
public final class LayoutBuilder extends RouteListParser<Platform, RouteChain> {
    public LayoutBuilder(LayoutSource source) {
        super(source);
    }

    @Override
    public RouteChain getValue() {
        return buildLayout();
    }

    /**
     * Creates a route chain from the selected index and the routes.
     * @return the route chain
     */
    public RouteChain buildLayout() {
        // The chain is built at each call from the current selected index and routes, so getValue
        // and buildLayout return equal results.
        return RouteChain.ofList(getSelectedIndex(), getRoutes());
    }

    @Override
    protected Platform convert(String value) {
        // Each route value is resolved to a platform through lookupItem.
        return lookupPlatform(value);
    }
}
