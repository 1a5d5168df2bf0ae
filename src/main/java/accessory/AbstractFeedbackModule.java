/*
 * Holds a set of feedback items (RollingStock) plus a list of FeedbackManager objects, one per
 * interface slot. Each item is routed to the manager whose slot is its target. Mutations of the
 * item set, the manager list and the cached FeedbackSummary happen under this object's monitor.
 * Manager updates, disposal of dropped items and RouteListener notification then run after the
 * lock is released. When the info server has clients, each change is also broadcast as a FEEDBACK
 * message. Requests such as setEnabled2, setDirection and setMode are sent over a client
 * connection when one exists and are applied locally otherwise.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.Address;
import app.railway.control.Attribute2;
import app.railway.control.ChildList;
import app.railway.control.ControlType;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackSummary;
import app.railway.control.ItemProperty;
import app.railway.control.NamedProperty;
import app.railway.control.Occupancy;
import app.railway.control.RailwayModel;
import app.railway.control.RollingStock;
import app.railway.control.SpeedSource;
import app.railway.control.TimedValue;
import app.station.listeners.BlockListener;
import app.station.listeners.RouteListener;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractFeedbackModule extends AbstractItemCollection<RollingStock, ItemProperty, RouteListener>
	implements BlockManagerListener {

	private static Logger logger = Logger.getLogger(AbstractFeedbackModule.class.getName());

	/**
	 * One FeedbackManager per interface slot, rebuilt by restoreFeedbacks; guarded by this
	 * object's monitor and handed out only as copies by getFeedbackList.
	 */
	private final DequeList<FeedbackManager> feedbacks;
	private final BlockListener listener;
	/**
	 * Lazily built summary of the items; reset to null whenever the item set changes or an item's
	 * TYPE property changes, so the next getRegistry rebuilds it.
	 */
	private FeedbackSummary cachedModel;

	protected AbstractFeedbackModule(TaskHost executor) {
		super(executor, 256);
		feedbacks = DequeList.empty();
		// Attached to the permissions object in release and detached in close.
		listener = new ForwardingListener4(this);
	}

	private synchronized void clearCachedModel() {
		cachedModel = null;
	}

	@Override
	public final synchronized FeedbackSummary getRegistry() {
		// Rebuilt on the first call after an invalidation; both this method and clearCachedModel
		// lock this object, so a rebuild cannot interleave with a reset.
		if (cachedModel == null)
			cachedModel = FeedbackSummary.of(this.getItems());
		return cachedModel;
	}

	@Override
	public final ChildList createPort(ControlInterface manager, int centre, boolean ranged) {
		// A null manager selects the first manager (see findBlock); when no manager or no matching
		// feedback is found, null is returned and nothing is sent.
		FeedbackManager feedback = findBlock(manager);
		if (feedback != null) {
			FeedbackModule info = feedback.findFeedbackById(centre, ranged);
			if (info != null) {
				final InfoServer server = getInfoServer();
				if (server != null && server.hasClients()) {
					InterfaceSlot slot = feedback.getSettings();
					// A manager with null settings is reported to clients as slot -1.
					int id = slot != null ? slot.getSlot() : -1;
					server.getClientManager().sendFeedbacksChanged(id, info.min(), info.getBits(), 0xffff);
				}
				return info;
			}
		}
		return null;
	}

	public final synchronized FeedbackManager findFeedbackByRoute(InterfaceSlot id) {
		// A null id falls back to the first manager, or null when there are none; otherwise slots
		// are matched by identity (==), not equals.
		if (id == null)
			return !feedbacks.isEmpty() ? feedbacks.get(0) : null;
		for (FeedbackManager fb : feedbacks) {
			if (fb.getSettings() == id)
				return fb;
		}
		return null;
	}

	@Override
	public final void setOwner(InterfaceSlot id, RollingStock item) {
		FeedbackManager oldFeedback = findFeedbackByRoute(id);
		FeedbackManager newFeedback = findFeedbackByRoute(item.getTarget());
		// Also returns when both lookups give null; otherwise the item is removed from the old
		// manager and added to the new one.
		if (oldFeedback == newFeedback)
			return;
		if (oldFeedback != null)
			oldFeedback.removeFeedback(item);
		if (newFeedback != null)
			newFeedback.updateFeedback(item);
	}

	protected final void onPropertyChanged(RollingStock item, ItemProperty property, Object value) {
		// Only a TYPE change invalidates the summary; other properties leave it cached.
		if (property == ItemProperty.TYPE)
			clearCachedModel();
		// Listeners are notified asynchronously on the event dispatcher, unlike fireFeedbackAdded
		// and fireFeedbackRemoved, which loop on the caller's thread.
		EventDispatcher.execute(new ActionTask2(this, getListeners(), item, property, value));
		logger.finer("Feedback definition changed.");
	}

	@Override
	public final void update(RollingStock item, Occupancy flags) {
		item.setGroup(flags);
		final InfoServer server = getInfoServer();
		// The item is changed first either way; the broadcast happens only when an info server
		// exists and has clients.
		if (server != null && server.hasClients()) {
			server.getClientManager().sendFeedbackChange(item, MessageSubtype.FEEDBACK_INFO_CHANGED, flags);
		}
	}

	@Override
	public final void setState(RollingStock item, TimedValue value) {
		item.allowsState(value);
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendFeedbackEvent(item, MessageSubtype.FEEDBACK_ON_CHANGED, value, null);
		}
	}

	@Override
	public final void setStateForced(RollingStock item, TimedValue value, boolean force) {
		item.setStateChecked(value, force);
		// After the forced state is applied, the manager for an enabled item clears its feedback;
		// a disabled item's manager is left untouched.
		if (item.isEnabled()) {
			FeedbackManager block = findFeedbackFor(item);
			if (block != null)
				block.clearFeedback(item);
		}
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendFeedbackEvent(item, MessageSubtype.FEEDBACK_STATE_CHANGED, value, force);
		}
	}

	@Override
	public final void setEnabled2(RollingStock item, boolean value) {
		ClientConnection controller = getConnection();
		// With a client connection the request goes to the controller as SET_FEEDBACK_WIRED and
		// nothing changes locally; setEnabled runs here only without one.
		if (controller != null) {
			controller.getDispatcher().sendAttribute(getController(), item.getName(), MessageSubtype.SET_FEEDBACK_WIRED, value);
		} else {
			setEnabled(item, value);
		}
	}

	@Override
	public final void setSource(Address source, RollingStock item) {
		FeedbackManager feedback = findFeedbackFor(item);
		// Items with no manager for their target slot are ignored.
		if (feedback != null)
			feedback.attachFeedback(source, item);
	}

	protected void restoreFeedbacks(RailwayModel model) {
		final List<InterfaceSlot> ports = model.listItems(ControlType.FEEDBACKS);
		// The item snapshot is taken before the synchronized block and reused for every new
		// manager.
		final ImmutableList2<RollingStock> items = getAll();
		synchronized(this) {
			feedbacks.clear();
			for (InterfaceSlot id : ports) {
				// Skips a slot that already has a manager, so a slot instance listed twice gets
				// one manager; a null slot is skipped once any manager exists, because the null
				// lookup returns the first manager.
				if (findFeedbackByRoute(id) == null) {
					FeedbackManager block = new FeedbackManager(this, id);
					feedbacks.add(block);
					block.reloadFeedback(items);
				}
			}
		}
		// Listeners are notified after the lock is released.
		fireModuleControlsChanged();
	}

	public final boolean addFeedback(RollingStock item) {
		FeedbackManager block;
		boolean newItem;
		synchronized (this) {
			// addIfAbsent returns false for an item already held; in that case there is no manager
			// update and no event, and the method returns false.
			newItem = addIfAbsent(item);
			if (newItem) {
				item.setOptions(this);
				block = findFeedbackFor(item);
				clearCachedModel();
			} else
				block = null;
		} // synchronized block
		// The manager update and the notifications run outside the lock.
		if (newItem) {
			if (block != null)
				block.updateFeedback(item);
			fireFeedbackAdded(item);
		}
		return newItem;
	}

	@Override
	public final ChildList createBlock(ControlInterface manager, int centre, int length, int address) {
		// Same flow as createPort, except the lookup uses centre, length and address and those
		// three values are broadcast.
		FeedbackManager block = findBlock(manager);
		if (block != null) {
			FeedbackModule info = block.findFeedback(centre, length, address);
			if (info != null) {
				final InfoServer server = getInfoServer();
				if (server != null && server.hasClients()) {
					InterfaceSlot slot = block.getSettings();
					int id = slot != null ? slot.getSlot() : -1;
					server.getClientManager().sendFeedbacksChanged(id, centre, length, address);
				}
				return info;
			}
		}
		return null;
	}

	@Override
	public final synchronized FeedbackManager findBlock(ControlInterface c) {
		if (c == null)
			return !feedbacks.isEmpty() ? feedbacks.get(0) : null;
		for (FeedbackManager fb : feedbacks) {
			// Matches each manager's settings interface by identity.
			if (fb.getSettings().getInterface() == c)
				return fb;
		}
		return null;
	}

	@Override
	public final void release() {
		super.release();
		// Attached after the base release; close detaches it before the base close, in the reverse
		// order.
		getPermissions().attach(listener);
	}

	/**
	 * Called when a feedback becomes wired. Does nothing by default.
	 *
	 * @param item
	 *            Identifies the feedback corresponding to the event.
	 */
	protected void onFeedbackChanged(RollingStock item) {
	}

	@Override
	public final void setDirection(RollingStock item, Occupancy flags) {
		ClientConnection controller = getConnection();
		if (controller != null) {
			// Sent as SET_FEEDBACK_INFO when connected; applied locally through update otherwise.
			controller.getDispatcher().sendFeedbackChange(item, MessageSubtype.SET_FEEDBACK_INFO, flags);
		} else
			update(item, flags);

	}

	@Override
	public final void setMode(RollingStock item, TimedValue value) {
		ClientConnection controller = getConnection();
		if (controller != null) {
			// Sent as SET_FEEDBACK_STATE when connected; otherwise applied locally as an unforced
			// setStateForced.
			controller.getDispatcher().sendFeedbackEvent(item, MessageSubtype.SET_FEEDBACK_STATE, value, null);
		} else
			setStateForced(item, value, false);
	}

	@Override
	public final void setEnabled(RollingStock item, boolean addressed) {
		// setActive reports whether the flag actually changed.
		boolean changed = item.setActive(addressed);
		// The hook runs on every call with addressed true, even when the item was already active.
		if (addressed)
			onFeedbackChanged(item);
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			// Clients are told on every call; listeners are told only when changed is true.
			server.getClientManager().sendAttribute(getController(), item.getName(), MessageSubtype.FEEDBACK_WIRED_CHANGED, addressed);
		}
		if (changed)
			fireFeedbackWiredChanged(item);
	}


	@Override
	public final ImmutableList2 <RollingStock> filter(Collection<RollingStock> input) {
		List<RollingStock> moved;
		ImmutableList2<RollingStock> items;
		List<RollingStock> changed;
		ImmutableList2<FeedbackManager> blocks;
		synchronized (this) {
			changed = getAll();
			// Old items are unlinked (options set to null) before the collection is cleared;
			// accepted input items are relinked with setOptions(this).
			for (RollingStock feedback : changed)
				feedback.setOptions((BlockManagerListener) null);

			clearAll();
			clearCachedModel();
			moved = null;
			for (RollingStock item : input) {
				// Example: for input [a, b, c] where addIfAbsent rejects c, moved becomes [c]; the
				// list is created only on the first rejection.
				if (addIfAbsent(item))
					item.setOptions(this);
				else if (moved == null) {
					moved = ListFactory.newList();
					moved.add(item);
				} else
					moved.add(item);
			}
			// filterNew's result replaces the old snapshot as the list to dispose.
			changed = filterNew(changed);
			items = getAll();
			blocks = getFeedbackList();
		}
		// Managers reload from the new snapshot outside the lock.
		for (FeedbackManager block : blocks)
			block.reloadFeedback(items);

		if (moved != null)
			disposeAll(moved);

		disposeAll(changed);
		fireFeedbacksChanged();
		return ImmutableList2.copyOf(moved);
	}

	protected final void fireFeedbackAdded(RollingStock item) {
		// Listeners are called synchronously on the caller's thread, before the client broadcast.
		for (RouteListener listener : getListeners())
			listener.onItemAdded(this, item);
		logger.finer("Feedback added.");

		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), item);
		}
	}

	@Override
	public final void applyState(RollingStock item, TimedValue options) {
		item.isStateAllowed(options);
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendFeedbackEvent(item, MessageSubtype.FEEDBACK_SELECTED_CHANGED, options, null);
		}
	}

	@Override
	public final void clear() {
		ImmutableList2<RollingStock> toClear;
		Collection<FeedbackManager> blocks;
		synchronized (this) {
			// The snapshot and the manager list are taken under the lock; managers are refreshed
			// and the old items disposed only after it is released.
			toClear = getAll();
			clearAll();
			clearCachedModel();
			blocks = getFeedbackList();
		}
		for (FeedbackManager block : blocks)
			block.refresh();

		disposeAll(toClear);
		fireFeedbacksChanged();
	}

	@Override
	public void close() {
		getPermissions().detach(listener);
		super.close();
	}

	protected final void fireFeedbackRemoved(RollingStock item) {
		for (RouteListener listener : getListeners())
			listener.onItemRemoved(this, item);
		logger.finer("Feedback removed.");

		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), item);
		}
	}

	protected final void fireFeedbackWiredChanged(RollingStock item) {
		// Dispatched asynchronously, like onPropertyChanged.
		EventDispatcher.execute(new ItemTask(this, getListeners(), item));
		logger.finer("Feedback wired changed.");
	}

	@Override
	public boolean remove(RollingStock source) {
		return removeFeedback(source);
	}

	public final FeedbackManager findFeedbackFor(RollingStock item) {
		return findFeedbackByRoute(item.getTarget());
	}

	@Override
	public boolean canAdd(RollingStock source) {
		// Calling this adds the item through addFeedback; the result is true only when the item
		// was not already present.
		return addFeedback(source);
	}

	public final boolean removeFeedback(RollingStock item) {
		RollingStock old;
		FeedbackManager feedback;
		synchronized (this) {
			// Removal is by name, so a different instance with the same name is removed as well.
			old = removeByName(item.getName());
			if (old != null) {
				// The manager is found from the stored item's module slot.
				feedback = findFeedbackFor(old);
				clearCachedModel();
			} else
				feedback = null;
		} // synchronized block
		if (old != null) {
			old.dispose();
			if (feedback != null)
				feedback.removeFeedback(old);
			// Listeners and clients receive the argument item, while the instance disposed and
			// removed from its manager is old.
			fireFeedbackRemoved(item);
		}
		// Example: if instance A is stored and B, a different instance with the same name, is
		// passed in, A is removed and disposed but the result is false because old != item.
		return old == item;
	}

	@Override
	protected final MessageCategory getController() {
		// Category that tags every client message this module sends.
		return MessageCategory.FEEDBACK;
	}

	protected final void fireFeedbacksChanged() {
		for (RouteListener listener : getListeners())
			listener.onUpdated(this);
		logger.finer("Feedbacks changed.");

		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			// Sends the whole module to clients, not a single item.
			server.getClientManager().sendSet(getController(), this);
		}
	}

	protected final void fireModuleControlsChanged() {
		// Unlike the other fire methods, this one sends nothing to clients.
		for (RouteListener listener : getListeners())
			listener.onAdded(this);
		logger.finer("Module controls changed.");
	}

	public final synchronized ImmutableList2<FeedbackManager> getFeedbackList() {
		// The copy is made under the lock so callers can iterate it without holding the monitor.
		return ImmutableList2.copyOf(feedbacks);
	}
}
