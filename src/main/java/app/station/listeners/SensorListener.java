package app.station.listeners;

import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;

public interface SensorListener extends PropertyListener<Locomotive2, LocomotiveProperty>, ItemListener<Locomotive2> {

	/**
	 * Updates a locomotive.
	 * @param _sensor the locomotive
	 */
	void onUpdated(Locomotive2 _sensor);
	
	/**
	 * Removes a locomotive.
	 * @param _sensor the locomotive
	 */
	void onRemoved(Locomotive2 _sensor);

	/**
	 * Speed arrives as a float, unlike the int values reported by onValueChanged.
	 */
	void onSpeedChanged(Locomotive2 _item, float _value);

}
