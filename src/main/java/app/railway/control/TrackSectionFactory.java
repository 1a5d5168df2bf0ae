/*
 * Contract for a factory that builds Locomotive2 sections, registers lane listeners and sets an
 * integer mode.
 */
package app.railway.control;

import app.station.listeners.LaneListener;

public interface TrackSectionFactory extends Controller2<Locomotive2, LaneListener>, VehicleListener<Locomotive2> {
    Locomotive2 createSection(String id, String name, LocomotiveType type, boolean enabled, Direction direction);

    void attach(LaneListener listener);

    void detach(LaneListener listener);

    void setMode(int mode);
}
