/*
 * Manages the intersection controllers. Adds, replacements and removals happen while holding this
 * object's lock. Outside the lock, listeners are notified, and when the info server has clients
 * the same add, set or remove is sent to them. A state request goes to the client connection's
 * dispatcher when there is one; otherwise it is applied locally through onStateChanged, which
 * announces only when trySetState reports a change. Property and state changes are passed to
 * EventDispatcher as tasks instead of calling listeners directly.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.railway.control.ControlState;
import app.railway.control.EventDispatcher;
import app.railway.control.IntersectionController;
import app.railway.control.IntersectionState;
import app.railway.control.ItemKind;
import app.railway.control.SignalProperty;
import app.station.listeners.SignalListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Intersection controller manager
 * 
 * 
 */
public class IntersectionList extends
		AbstractItemCollection<ControlState, SignalProperty, SignalListener>
		implements SignalListener2 {

	private static Logger logger = Logger.getLogger(IntersectionList.class.getName());

	/**
	 * Create manager instance
	 * 
	 * @param context
	 *            shared item context
	 */
	public IntersectionList(TaskHost context) {
		super(context);
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.INTERSECTION;
	}

	@Override
	public ControlState create(String id, String name, ItemKind kind) {
		return new IntersectionController(id, name, kind);
	}

	@Override
	public final void setState(ControlState signal, IntersectionState state) {
		// With a connection, the state is only sent as a SET_STATE message and is not applied
		// here. Without one, it is applied at once through onStateChanged.
		ClientConnection clientHub = getConnection();
		if (clientHub != null) {
			clientHub.getDispatcher().sendAttribute(getController(),
					signal.getName(), MessageSubtype.SET_STATE, state);
		} else
			onStateChanged(signal, state);
	}

	@Override
	protected final void onPropertyChanged(ControlState signal, SignalProperty name,
			Object value) {
		// The property change is wrapped in an AspectBroadcast and handed to
		// EventDispatcher.execute, not delivered to listeners by this method.
		EventDispatcher.execute(new AspectBroadcast(this, getListeners(),
				signal, name, value));
		logger.finer("Intersection definition changed.");
	}

	protected final void notifyChanged() {
		for (SignalListener listener : getListeners())
			listener.onAdded(this);
		logger.finer("Intersections changed.");
		InfoServer hub = getInfoServer();
		if (hub != null && hub.hasClients()) {
			hub.getClientManager().sendSet(getController(), this);
		}
	}

	@Override
	public final void clear() {
		// The snapshot must be taken before clearAll, so that the old controllers can still be
		// disposed. Afterwards listeners receive a whole-collection onAdded and clients a full
		// set.
		ImmutableList2<ControlState> removed = getAll();
		clearAll();
		disposeAll(removed);
		notifyChanged();
	}

	protected final void notifyAdded(ControlState signal) {
		for (SignalListener listener : getListeners()) {
			listener.onControlAdded(this, signal);
		}
		logger.finer("Intersection added.");
		InfoServer hub = getInfoServer();
		if (hub != null && hub.hasClients()) {
			hub.getClientManager().sendAdd(getController(), signal);
		}
	}

	@Override
	public final boolean canAdd(ControlState signal) {
		synchronized (this) {
			// Adding and setting the owner happen together under the lock. Notification runs after
			// the lock is released. When addIfAbsent refuses the controller, false is returned
			// with no owner change and no notification.
			boolean added = addIfAbsent(signal);
			if (added) {
				signal.setOwner(this);
			}
			if (!added)
				return false;
		}
		notifyAdded(signal);
		return true;
	}

	@Override
	public final ImmutableList2<ControlState> filter(
			Collection<ControlState> signals) {
		List<ControlState> rejected = null;
		List<ControlState> removed;
		synchronized (this) {
			ImmutableList2<ControlState> old = getAll();
			// The contents are rebuilt from the given collection. Any controller that addIfAbsent
			// refuses is collected as rejected and disposed. filterNew(old) yields the old
			// controllers to dispose once the lock is released.
			clearAll();
			for (ControlState signal : signals) {
				if (addIfAbsent(signal))
					signal.setOwner(this);
				else {
					if (rejected == null)
						rejected = ListFactory.newList();
					rejected.add(signal);
				}
			}
			removed = filterNew(old);
		}
		if (rejected != null) {
			disposeAll(rejected);
		}
		disposeAll(removed);
		notifyChanged();
		return ImmutableList2.copyOf(rejected);
	}

	protected final void notifyRemoved(ControlState signal) {
		for (SignalListener listener : getListeners())
			listener.onControlRemoved(this, signal);
		logger.finer("Intersection removed.");
		InfoServer hub = getInfoServer();
		if (hub != null && hub.hasClients())
			hub.getClientManager().sendRemove(getController(), signal);
	}

	@Override
	public final boolean remove(ControlState signal) {
		ControlState removed;
		synchronized (this) {
			// Removal matches by name, so a different instance with the same name can be removed
			// and disposed. The result is true only when the removed object is the same instance
			// as the argument, and listeners are told about the argument.
			removed = removeByName(signal.getName());
		}
		if (removed != null) {
			removed.dispose();
			notifyRemoved(signal);
		}
		return removed == signal;
	}

	protected final void notifyStateChanged(ControlState signal) {
		EventDispatcher.execute(new AspectRequest(this, getListeners(), signal));
		logger.finer("Intersection state changed.");
	}

	@Override
	public final void onStateChanged(ControlState signal, IntersectionState state) {
		// When trySetState returns false, no task is queued and nothing is sent to clients.
		if (signal.trySetState(state)) {
			notifyStateChanged(signal);
			InfoServer hub = getInfoServer();
			if (hub != null && hub.hasClients()) {
				hub.getClientManager().sendAttribute(getController(),
						signal.getName(), MessageSubtype.STATE_CHANGED,
						state);
			}
		}
	}
}
