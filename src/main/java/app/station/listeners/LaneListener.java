package app.station.listeners;

import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;

/**
 * Attach, detach and property events for Locomotive2 instances in a TrackSectionFactory section.
 * onAdded reports the section itself.
 */
public interface LaneListener extends TrackListener {

	/**
	 * Locomotive is attached.
	 * @param _section the section
	 * @param _sensor the locomotive
	 */
	void onAttached(TrackSectionFactory _section, Locomotive2 _sensor);

	void onModeChanged(int _value);

	/**
	 * The locomotive is detached.
	 * @param _section the section
	 * @param _sensor the locomotive
	 */
	void onDetached(TrackSectionFactory _section, Locomotive2 _sensor);

	/**
	 * Updates a locomotive.
	 * @param _section the section
	 * @param _sensor the locomotive
	 * @param _sensorProperty the locomotive property
	 * @param _value the new value
	 */
	void onPropertyChanged(TrackSectionFactory _section, Locomotive2 _sensor, LocomotiveProperty _sensorProperty,
			Object _value);

	/**
	 * A new section is added.
	 * @param _section the section
	 */
	void onAdded(TrackSectionFactory _section);

}
