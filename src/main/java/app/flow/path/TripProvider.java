package app.flow.path;

import accessory.Lane;
import app.railway.control.TrackSignal;
import app.railway.control.WaitingChance;

/**
 * Per-exit source of lanes and waiting data, with release, close and validity.
 */
public interface TripProvider {

    Lane createRoute(TrackSignal exit);

    WaitingChance createTimes(TrackSignal exit);

    void release(TrackSignal exit);

    void close();

    boolean isValid();

}
