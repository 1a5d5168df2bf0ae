/*
 * A DemoController-based controller built on a response handler; it passes each retried state
 * packet unchanged to DemoController's handling.
 */
package app.control.accessory;

import app.control.DecoderController;
import app.control.DemoController;
import app.railway.control.Controller;
import app.railway.control.StateValue;

public final class AccessoryDispatcher extends DemoController {

	public AccessoryDispatcher(DecoderController responseHandler) {
		super(responseHandler);
	}

	@Override
	public void sendPacketWithDataAndRetry(Controller ci, StateValue ev, int delay) {
		super.sendPacketWithDataAndRetry(ci, ev, delay);
	}

}
