/*
 * onConnect lets the IOException from connect propagate, and onError turns such a failure into a
 * status on the owner that names the interface and gives the exception's localized message.
 */
package accessory;

import app.util.Status;

import app.control.ConnectionListener;
import app.control.ControlInterface;

import java.io.IOException;

/**
 * Connects each interface it is given, and reports a failure through the owner with the
 * interface name.
 */
class InterfaceConnectTask extends ConnectionListener {
	final BaseController owner;

	InterfaceConnectTask(BaseController owner, String pass) {
		// pass goes only to the ConnectionListener constructor.
		super(pass);
		this.owner = owner;
	}

	@Override
	public void onConnect(ControlInterface n) throws IOException {
		n.connect();
	}

	@Override
	public void onError(IOException e, ControlInterface n) {
		owner.apply(Status.of("Could not connect interface '" + n.getName() + "' : "
				+ e.getLocalizedMessage(), 30));
	}
}
