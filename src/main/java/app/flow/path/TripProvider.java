/*
 * Per-exit route and waiting-time creation, release by exit, closing, and a validity check.
 */
package app.flow.path;

import accessory.Lane;
import app.railway.control.Target;
import app.railway.control.WaitingChance;

public interface TripProvider {

    Lane createRoute(Target exit);

    WaitingChance createTimes(Target exit);

    void release(Target exit);

    void close();

    boolean isValid();

}
