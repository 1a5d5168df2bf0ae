/*
 * update switches forward searches off, so findNode returns null, until findReverseNode switches
 * them back on. Both searches go through RouteFinder at the profile's movement point.
 */
package app.flow.path;

import app.railway.control.RouteUtils;
import app.railway.control.Segment;

public final class ToggleRouter extends BlockMode {

    private volatile boolean disabled;

    protected ToggleRouter(TrainRouteController manager) {
        super(manager);
    }

    @Override
    public PathNode findNode(Segment profile) {
        if (disabled) {
            return null;
        }
        return RouteFinder.find(profile, RouteUtils.getMovementPoint(profile, false));
    }

    @Override
    public PathNode findReverseNode(Segment profile) {
        disabled = false;
        return RouteFinder.find(profile, RouteUtils.getMovementPoint(profile, true));
    }

    @Override
    public void update() {
        disabled = true;
    }

}
