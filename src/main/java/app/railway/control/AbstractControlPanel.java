/*
 * Base for control panels that keeps one state per VehicleType, sends device commands to the panel
 * that owns a device, and passes changes on to registered connection listeners. State reads and
 * writes lock on this object, and listener callbacks run after the lock is released. Each device
 * command first finds the owning ControlInterface by scanning the registered panels. When no panel
 * owns the device, the request is only logged.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.control.FloatStringMessage;
import app.control.MeasuringMessage;
import accessory.ListenableRegistry;
import accessory.TaskHost;
import app.station.listeners.ConnectionListener;
import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractControlPanel extends ListenableRegistry<ConnectionListener> implements AccessoryListener {

	private static final Logger LOG = Logger.getLogger(AbstractControlPanel.class.getName());

	private final EnumMap<VehicleType, BlockResolver> states;

	protected AbstractControlPanel(TaskHost setup) {
		super(setup);
		this.states = new EnumMap<>(VehicleType.class);
	}

	@Override
	public synchronized BlockResolver getState(VehicleType type) {
		BlockResolver existing = states.get(type);
		// Types with no stored entry read as FeedbackDuo.DEFAULT.
		return (existing == null) ? FeedbackDuo.DEFAULT : existing;
	}

	protected final void notifyStateChanged(VehicleType type) {
		for (ConnectionListener l : getListeners()) {
			l.onStateChanged(this, type);
		}
	}

	protected final void setText(DeviceEntry index, float selected, String text) {
		ControlInterface monitor = findPanel(index);
		if (monitor != null) {
			monitor.addTask(new FloatStringMessage(index.getAddress(), selected, text));
		} else if (LOG.isLoggable(Level.CONFIG)) {
			LOG.config("Could not change text for " + index);
		}
	}

	protected final void notifyRouteUpdate(DeviceEntry index, Valued item) {
		for (ConnectionListener l : getListeners()) {
			l.onEntryValueChanged(this, index, item);
		}
	}

	@Override
	public final boolean isState(VehicleType type, BlockResolver value) {
		boolean result;
		synchronized (this) {
			// The result is true when the new value differs from the previous one. The first store
			// for a type counts as a change, because old is null and equals(null) is false.
			BlockResolver old = states.put(type, value);
			result = !value.equals(old);
		}
		// Listeners are notified outside the synchronized block, so their callbacks do not run
		// while this panel's lock is held.
		if (result) {
			notifyStateChanged(type);
		}
		return result;
	}

	protected final void configure(DeviceEntry index) {
		ControlInterface monitor = findPanel(index);
		if (monitor != null) {
			// Sends the measuring flag as true; stopRoute sends the same message type with false.
			monitor.addTask(new MeasuringMessage(index.getAddress(), true));
		} else if (LOG.isLoggable(Level.CONFIG)) {
			LOG.config("Could not configure " + index);
		}
	}

	/**
	 * Devices are matched by reference, so an equal but distinct DeviceEntry is not found; the
	 * first panel that lists the device wins.
	 */
	protected final ControlInterface findPanel(DeviceEntry index) {
		for (ControlInterface m : getPermissions()) {
			for (DeviceEntry i : m.getMeasurementDevices()) {
				if (i == index) { return m; }
			}
		}
		return null;
	}

	protected final void notifyRouteChanged(DeviceEntry index) {
		for (ConnectionListener l : getListeners()) {
			l.onEntryChanged(this, index);
		}
	}

	protected final void stopRoute(DeviceEntry index) {
		ControlInterface monitor = findPanel(index);
		if (monitor != null) {
			monitor.addTask(new MeasuringMessage(index.getAddress(), false));
		} else if (LOG.isLoggable(Level.CONFIG)) {
			LOG.config("Could not stop " + index);
		}
	}
}
