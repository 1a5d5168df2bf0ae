package accessory;

import app.control.ControlInterface;
import java.util.Collection;

/**
 * An <code>InterfaceManager</code> that closes each interface of a handed
 * collection in its own thread and clears the state of a released interface.
 */
public final class CloseInterfaceTask extends InterfaceManager {

	/**
	 * Creates a new <code>CloseInterfaceTask</code> with the given owner.
	 *
	 * @param owner
	 *            the owning <code>TaskHost</code> for this object.
	 */
	public CloseInterfaceTask(TaskHost owner) {
		super(owner);
	}

	@Override
	protected void attachListener(ControlInterface iface) {
		// The base release runs first, and the interface state is cleared afterwards.
		super.attachListener(iface);
		iface.clearState();
	}

	@Override
	protected void sameContents(Collection<ControlInterface> interfaces) {
		super.sameContents(interfaces);
		// Each interface gets its own StreamCloser thread, so one blocking close does not delay
		// the others.
		for (ControlInterface i : interfaces) {
			new StreamCloser(this, "Close interface", i).start();
		}
	}

}
