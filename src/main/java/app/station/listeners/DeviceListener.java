package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutProperty;

/**
 * Events of an InterlockingService: the service itself, the controllers attached to it, and raw
 * data from a ControlInterface.
 */
public interface DeviceListener extends Listener {

	/**
	 * Service added.
	 * @param _controller the instance
	 */
	void onAdded(InterlockingService _controller);

	/**
	 * Service removed.
	 * @param _service the instance
	 */
	void onRemoved(InterlockingService _service);
	
	
	/**
	 * Reports received data.
	 *
	 * @param _inf  the interface
	 * @param _opc  the operation code
	 * @param _arg1 the first argument
	 * @param _arg2 the second argument
	 */
	void onDataReceived(ControlInterface _inf, int _opc, int _arg1, int _arg2);

	/**
	 * Reports the attachment of a controller.
	 *
	 * @param _service the service
	 * @param _controller the controller
	 */
	void onControllerAttached(InterlockingService _service, Controller _controller);

	/**
	 * Reports the change of a controller property.
	 *
	 * @param _service the service
	 * @param _controller the controller
	 * @param _property the property
	 * @param _value the new value
	 */
	void onPropertyChanged(InterlockingService _service, Controller _controller,
			LayoutProperty _property, Object _value);

	/**
	 * Counterpart of onControllerAttached for the same service and controller.
	 */
	void onControllerDetached(InterlockingService _service, Controller _controller);

	/**
	 * Reports a property change of an attached controller (AccessoryManager2.onPropertyChanged).
	 */
	void onAccessoryProperty(InterlockingService _service, Controller _controller, LayoutProperty _property, Object _value);

}
