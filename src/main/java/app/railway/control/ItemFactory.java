package app.railway.control;

import app.station.listeners.StationSettings;

public interface ItemFactory extends Controller2<Platform, StationSettings> {

    /**
     * Builds a platform from a name, a brief text and a bidirectional flag.
     */
    Platform create(String name, String brief, boolean bidirectional);
}
