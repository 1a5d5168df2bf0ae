/*
 * On any layout controller change, tells the TrainRouteController to run its scheduled work; which
 * controller changed is not used.
 */
package app.flow.path;

import app.railway.control.LayoutController;
import app.station.listeners.LayoutListenerAdapter;

class CallbackListener extends LayoutListenerAdapter {

	final TrainRouteController controller;

	CallbackListener(TrainRouteController controller) {
		this.controller = controller;
	}

	@Override public void changed(LayoutController context) {
		controller.runScheduled();
	}
}
