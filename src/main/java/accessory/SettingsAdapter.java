/*
 * ListenerSet for Train items. Whenever the set gains or loses a Train, the one station listener
 * is added to or removed from it, so every tracked Train reports to the same listener object.
 */
package accessory;

import app.railway.control.StationProperty;
import app.railway.control.Train;
import app.station.listeners.StationListener;

/**
 * Registers the one station listener given here with each station of a train route (as
 * SectionRegistry does with the routes of a train).
 */
public final class SettingsAdapter extends ListenerSet<Train, StationListener<Train, StationProperty>> {

	public SettingsAdapter(StationListener<Train, StationProperty> listener) {
		super(listener);
	}

	@Override
	public void onAdded(Train station, StationListener<Train, StationProperty> listener) {
		// Adding and removing mirror each other, so a Train that leaves the set stops reporting.
		station.addListener(listener);
	}

	@Override
	public void onRemoved(Train station, StationListener<Train, StationProperty> listener) {
		station.removeListener(listener);
	}
}
