/*
 * Three severity callbacks with the same arguments: throttle, integer code and address.
 */
package app.station.listeners;

import app.railway.control.Address2;
import app.railway.control.Throttle;

public interface ErrorListener {

	void onError(Throttle _ctrl, int _err, Address2 _loc);
	void onWarning(Throttle _ctrl, int _err, Address2 _loc);
	void onFailure(Throttle _ctrl, int _err, Address2 _loc);
	
	
}
