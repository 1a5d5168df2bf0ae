/*
 * A connection listener that asks an interface to enter the stored power state once it connects.
 * If the connection fails with an I/O error, it reports a status message naming the interface, the
 * state and the error through the owning controller.
 */
package accessory;

import app.util.Status;
import app.control.ConnectionListener;
import app.control.ControlInterface;
import app.control.PowerState;

import java.io.IOException;

class InterfaceStatusAction extends ConnectionListener {
	final BaseController owner;
	final PowerState status;
	
	InterfaceStatusAction(BaseController owner, String pass, PowerState status) {
		super(pass);
		this.owner = owner;
		this.status = status;
	}
	
	@Override
	public void onConnect(ControlInterface n) {
		n.requestState(status);
	}

	@Override
	public void onError(IOException e, ControlInterface n) {
		owner.apply(Status.of("Could not set interface '" + n.getName() + "' to status "
				+ status.name() + " : " + e.getLocalizedMessage(), 30));
	}
}
