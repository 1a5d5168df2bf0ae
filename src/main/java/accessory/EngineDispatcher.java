/*
 * Keeps a SensorListener attached to locomotives: the ListenerSet callbacks add the listener to
 * each locomotive in onAdded and take it off again in onRemoved.
 */
package accessory;

import app.railway.control.Locomotive2;
import app.station.listeners.SensorListener;

public final class EngineDispatcher extends ListenerSet<Locomotive2, SensorListener> {

    public EngineDispatcher(SensorListener listener) {
        super(listener);
    }

    @Override
    public void onAdded(final Locomotive2 entry, final SensorListener listener) {
        entry.addListener(listener);
    }

    @Override
    public void onRemoved(final Locomotive2 entry, final SensorListener listener) {
        entry.removeListener(listener);
    }

}
