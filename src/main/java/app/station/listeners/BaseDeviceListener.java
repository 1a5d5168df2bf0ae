/*
 * Concrete no-op DeviceListener: each callback that DeviceListener declares is overridden with an
 * empty body. It can be created directly, or subclassed to handle only some service, controller or
 * data events.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutProperty;

public class BaseDeviceListener extends ListenerAdapter implements DeviceListener {

	/**
	 * Creates a new {@code BaseDeviceListener} instance.
	 */
	public BaseDeviceListener() {
		// nothing
	}

	/**
	 * Raw data arrives as an opcode and two integers, in the same order the interface declares
	 * them, under different parameter names.
	 */
	@Override
	public void onDataReceived(ControlInterface _inf, int _opc, int _sensor, int _data) {
		// empty implementation
	}

	@Override
	public void onControllerDetached(InterlockingService _service, Controller _controller) {
		// empty implementation
	}

	@Override
	public void onAdded(InterlockingService _service) {
		// empty implementation
	}

	@Override
	public void onRemoved(InterlockingService _service) {
		// empty implementation
	}

	@Override
	public void onControllerAttached(InterlockingService _service, Controller _controller) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(InterlockingService _service, Controller _controller,
			LayoutProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onAccessoryProperty(InterlockingService _service, Controller _controller, LayoutProperty _property, Object _value) {
		// empty implementation
	}

}
