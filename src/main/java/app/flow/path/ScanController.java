/*
 * Starts, winds down and stops automatic running on one track block. start picks a trip provider:
 * a random router when no destination is given, or a chain finder toward the destination. Only
 * after installing it does start switch the light on and mark the route active. finish marks a
 * running route as finishing, and stop halts the block, then clears the route state, the light and
 * the provider.
 */
package app.flow.path;

import app.railway.control.LayoutController;
import app.railway.control.Platform;
import app.railway.control.RouteController;
import app.railway.control.Scheduler;
import app.railway.control.TrackBlock;
import accessory.SignalUtils2;
import app.station.listeners.DataListener;

public final class ScanController extends AbstractRouteCommand<TrackBlock, Platform> {

    public ScanController(Scheduler scheduler, LayoutController layout, TrackBlock trackRoute,
                          DataListener<TrackBlock> listener) {
        super(scheduler, layout, trackRoute, listener);
    }

    private static void setLight(TrackBlock track, boolean value) {
        // The light function is looked up by name; a block without one is left unchanged.
        int q = track.getFunctions().indexOf("light");
        if (q >= 0) track.setFlag(q, value);
    }

    public void start(Platform dst, boolean ignored) {
        final TrackBlock track = getTarget();
        // A block that already has a route is not started again.
        if (track.getBlock().hasRoute()) return;
        TripProvider pr;
        if (dst == null) {
            pr = new RandomRouter(this);
        } else {
            pr = new ChainRouteFinder(this, dst);
        }
        // An invalid provider leaves the block untouched, with no provider installed.
        if (!pr.isValid()) return;
        track.setTripProvider(pr);
        SignalUtils2.setAutomaticIfStopped(track);
        // Checks the route again after setAutomaticIfStopped, and also requires the block to be
        // on, before lighting and activating it.
        if (!track.getBlock().hasRoute() && track.isOn()) {
            setLight(track, true);
            track.addBlock(RouteState.ACTIVE);
        }
    }

    public void finish() {
        final RouteController r = getTarget();
        if (r.getBlock().hasRoute()) {
            r.addBlock(RouteState.FINISHING);
        }
    }

    final TrackBlock getTarget() {
        return route;
    }

    public void stop() {
        final TrackBlock track = getTarget();
        if (track.getBlock().hasRoute()) {
            SignalUtils2.stopBlock(track);
            track.addBlock(RouteState.NONE);
            setLight(track, false);
            track.setTripProvider((TripProvider) null);
        }
    }

}
