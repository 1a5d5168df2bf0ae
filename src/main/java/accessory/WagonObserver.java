/*
 * Wagon manager and view; AbstractWagon passes its owner requests to it, and onWagonChanged takes
 * a changed wagon.
 */
package accessory;

import app.station.listeners.WagonListener;
import app.railway.control.TrackItemView;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonProperty;

public interface WagonObserver extends
		WagonManager, TrackItemView<Wagon, WagonProperty, WagonListener> {
	void onWagonChanged(final Wagon wagon);
}
