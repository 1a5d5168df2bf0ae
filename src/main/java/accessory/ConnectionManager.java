/*
 * Runs a transfer table that follows the rolling stock listed in its connections through an event
 * adapter. A change of the connection list points the adapter at the new port table, and the first
 * connection whose stock is reversed decides the table's next step. Removed stock shrinks the
 * list, and a state change of listed stock re-checks its connection.
 */
package accessory;

import app.railway.control.Connection;
import app.railway.control.LayoutProperty;
import app.railway.control.PortTable;
import app.railway.control.RollingStock;
import app.railway.control.TransferEntry;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConnectionManager extends TransferTable {

	private static final Logger LOG8 = Logger
			.getLogger(ConnectionManager.class.getName());

	/**
	 * Adapter kept in step with the current port table; in fireStateChanged its emptiness means no
	 * stock is monitored.
	 */
	private final AccessoryEventAdapter monitor;

	protected ConnectionManager(String id, String name,
			TransferEntry ownEntry) {
		super(id, name, ownEntry);
		monitor = new AccessoryEventAdapter(new SectionListenerAdapter(this));
	}

	/**
	 * Takes over the step of the given connection if its rolling stock reports
	 * it; returns whether it did.
	 */
	private boolean handleFeedbackItem(Connection fe) {
		RollingStock item = fe.getTarget();
		if (item != null && item.isReversed()) {
			TransferEntry step1 = getPosition2();
			int pos = step1.getStep();
			int other = fe.getStep();
			// If the table already stands at the connection's step, the deactivated position
			// becomes both position and state; otherwise an active entry at that step is
			// requested, e.g. table at step 2 and connection at 5 requests step 5.
			if (pos == other) {
				TransferEntry step2 = step1.deactivate();
				setPosition(step2);
				setState(step2);
			} else {
				TransferEntry step2 = TransferEntry.atStepWithState(other, true);
				requestPosition(step2);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void firePropertyChanged(LayoutProperty property, Object value) {
		if (property == LayoutProperty.TRANSFER_TABLE_CONNECTIONS) {
			PortTable feedbacks = getTarget3();
			monitor.update(feedbacks, null);
			for (Connection fe : feedbacks.getSlots()) {
				if (handleFeedbackItem(fe)) {
					// Once a connection is handled the method returns, so
					// super.firePropertyChanged is not called for this change.
					return;
				}
			}
		}
		super.firePropertyChanged(property, value);
	}

	@Override
	public void dispose() {
		monitor.clearListeners();
		super.dispose();
	}

	@Override
	protected void fireStateChanged() {
		super.fireStateChanged();
		TransferEntry curPos = getPosition2();
		TransferEntry targetPos = getState();
		// The position is deactivated once the target step is reached, or when no stock is watched
		// or there is no driver.
		if (curPos.getStep() == targetPos.getStep() || monitor.isEmpty()
				|| getDriver() == null) {
			applyPosition(curPos.deactivate());
		}
	}

	void onBlockChanged(RollingStock item) {
		PortTable oldGroup = getTarget3();
		PortTable newGroup = oldGroup.without(item);
		if (newGroup != oldGroup) {
			setConnections(newGroup);
		}
	}

	void onBlockUpdated(RollingStock item) {
		Connection fe = getTarget3().find(item);
		if (fe != null) {
			handleFeedbackItem(fe);
		} else {
			if (LOG8.isLoggable(Level.WARNING)) {
				LOG8.warning(
						"Feedback " + item.getName() + " changed, but not in list");
			}
		}
	}
}
