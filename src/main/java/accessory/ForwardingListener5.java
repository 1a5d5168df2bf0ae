/*
 * Adapts DataListener callbacks to a RouteDispatcher. Each route message and each state change
 * received is passed unchanged, together with its RouteController, to dispatchMessage or
 * dispatchState.
 */
package accessory;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.railway.control.RouteController;
import app.station.listeners.DataListener;

class ForwardingListener5 implements DataListener {
	final RouteDispatcher delegate;

	ForwardingListener5(RouteDispatcher sessionManager) {
		delegate = sessionManager;
	}

	@Override
	public void onMessage(RouteController trackItem, RouteMessage message) {
		delegate.dispatchMessage(trackItem, message);
	}

	@Override
	public void onStateChanged(RouteController trackItem, RouteState state) {
		delegate.dispatchState(trackItem, state);
	}
}
