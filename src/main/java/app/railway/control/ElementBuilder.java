/*
 * Controller interface for Segment objects with SegmentListener observers. It finds the segment of
 * a switchable item and creates segments. It also sets per-segment properties: length, weight,
 * direction, reservation policy, control mode, and route state or message.
 */
package app.railway.control;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.station.listeners.SegmentListener;

public interface ElementBuilder extends Controller2<Segment, SegmentListener> {
    Segment segmentOf(Switchable item);

    void setLength(Segment segment, float value);

    void setReservation(Segment segment, BlockReservation policy);

    void setDirection(Segment segment, Direction dir);

    /** The same as Operable.attach (Controller2's). */
    default void addListener(SegmentListener observer) {
        attach(observer);
    }

    void setRouteState(Segment segment, RouteState state);
    /** The same as Operable.detach. */
    default void removeListener(SegmentListener observer) {
        detach(observer);
    }

    void setWeight(Segment segment, float value);

    void setControlMode(Segment segment, ControlMode value);

    void setRouteMessage(Segment segment, RouteMessage m);

    Segment create(String name, String descr, boolean generate);
}
