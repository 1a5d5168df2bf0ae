/*
 * Pairs a RouteItem with a WaitPolicy built once from the item's options sample, type filter,
 * order and alignment; the link sequence and marker are read from the item on each call.
 */
package app.flow.path;

import app.railway.control.RouteFlag;
import app.railway.control.RouteItem;

public final class Route {

    private final RouteItem path;
    private final WaitPolicy state;

    private Route(RouteItem path, WaitPolicy state) {
        this.path = path;
        this.state = state;
    }

    /**
     * nextSample is called once here, so a Route keeps the same policy for its whole life.
     */
    public static Route of(RouteItem item) {
        return new Route(item, WaitPolicy.ofAll(item.getOptions().nextSample(), false, item.getTypeFilter(),
                                                item.getOrder(), item.getAlignment()));
    }

    public RouteSequence getLinks() {
        return path.getRoute();
    }

    public boolean allows(RouteFlag path) {
        return state.hasStop(path);
    }

    public WaitPolicy getState() {
        return state;
    }

    public RouteItem getPath() {
        return path;
    }

    public RouteMarker getBlock() {
        return path.getGraph();
    }

    /**
     * A route counts as blocked when its policy waits or its marker is a finish.
     */
    public boolean isBlocked() {
        return state.hasWaiting() || getBlock().isFinish();
    }

    @Override
    public String toString() {
        return "Route: " + getLinks() + ", " + state;
    }

}
