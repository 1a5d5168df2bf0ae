/*
 * Listener set for cars: a CarListener is registered on its TrackBlock when the pair is added, and
 * unregistered when it is removed.
 */
package accessory;

import app.railway.control.TrackBlock;
import app.station.listeners.CarListener;

public final class CarUpdater extends ListenerSet<TrackBlock, CarListener> {
    public CarUpdater(CarListener pr) {
        super(pr);
    }

    @Override
    public void onAdded(TrackBlock resources, CarListener cl) {
        resources.addListener(cl);
    }

    @Override
    public void onRemoved(TrackBlock resources, CarListener cl) {
        resources.removeListener(cl);
    }
}
