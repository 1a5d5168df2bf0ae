package app.station.listeners;

import app.railway.control.ControlState;
import app.railway.control.SignalFactory;
import app.railway.control.SignalProperty;

/**
 * Events of a SignalFactory and its ControlState controllers. onAdded reports the factory itself;
 * the other callbacks report one of its controllers.
 */
public interface SignalListener extends Listener {

	void onAdded(SignalFactory _handler);

	/**
	 * Updates a controller.
	 * @param _handler the handler
	 * @param _source the source
	 */
	void onControlUpdated(SignalFactory _handler, ControlState _source);
	
	/**
	 * Adds a controller.
	 * @param _handler the handler
	 * @param _potential the controller
	 */
	void onControlAdded(SignalFactory _handler, ControlState _potential);
	
	/**
	 * Updates a controller.
	 * @param _handler the handler
	 * @param _potential the controller
	 * @param _property the property
	 * @param _value the new value
	 */
	void onPropertyChanged(SignalFactory _handler, ControlState _potential, SignalProperty _property, Object _value);
	
	/**
	 * Removes a controller.
	 * @param _handler the handler
	 * @param _potential the controller
	 */
	void onControlRemoved(SignalFactory _handler, ControlState _potential);
	
	
}
