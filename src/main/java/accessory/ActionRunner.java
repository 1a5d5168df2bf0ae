/*
 * Runs one command dispatch per trigger item and keeps a map from each trigger to its running
 * dispatch. After each change it publishes the number of running dispatches, either to the owner
 * listener or, when no owner is set, to isAvailable. startAction creates a CommandDispatcher over
 * the action items and stores it before executing it. cancelAction, onAdded, onRemoved, reset and
 * dispose take entries out again, and each one cancels whatever it removes. A CONDITION or ACTIVE
 * property change reopens the signal session obtained from the handler, and onChange starts an
 * action for a reported speed source while the runner is on.
 */
package accessory;

import app.railway.control.IdentityKey;
import app.railway.control.BlockProperty;
import app.railway.control.Cancellable;
import app.railway.control.ChangeListener;
import app.railway.control.ChangeListener2;
import app.railway.control.DelayedListExecutor;
import accessory.ElementListener;
import app.railway.control.NamedItem;
import app.railway.control.Scheduler;
import app.railway.control.SignalSession;
import app.railway.control.SpeedSource;
import app.util.Sleeper;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action command executor object.
 */
public final class ActionRunner extends ActionItem implements ChangeListener2, ChangeListener {

	private static Logger logger = Logger.getLogger(ActionRunner.class.getName());

	/**
	 * Keyed by trigger; its size is the count that notifyChanged publishes.
	 */
	private final ItemMap<NamedItem> actions;
	/**
	 * Guarded by the runner's monitor in updateConnection and closeConnection.
	 */
	private SignalSession connection;
	
	public ActionRunner(String name, String descr, boolean active) {
		super(name, descr, active);
		actions = new ItemMap<NamedItem>();
	}
	
	/**
	 * Putting null for a key that had no action changes nothing, so it returns without notifying;
	 * a replaced action is cancelled before the new count is published.
	 */
	private void replaceAction(NamedItem item, Cancellable action) {
		Cancellable prev = actions.put(item, action);
		if (prev != null)
			prev.cancel();
		else if (action == null)
			return;
		notifyChanged();
	}

	/**
	 * Acts only while the action is still mapped, so a dispatch already taken out by cancelAction
	 * or reported twice is cancelled and counted once. The delay blocks the calling thread before
	 * the count is published: 20 ms from onRemoved, none from onAdded.
	 */
	private void removeAction(Cancellable action, int delay) {
		if (actions.removeValue(action)) {
			action.cancel();
			Sleeper.sleepMillis(delay);
			notifyChanged();
		}
	}

	/**
	 * The handler is asked outside the lock, and only the swap is synchronized, so the old session
	 * is closed before the new one opens. When the runner is off, c is null and the call just
	 * closes the current session.
	 */
	private void updateConnection() {
		SignalSession c;
		if (isOn())
			c = getHandler().handle(this);
		else
			c = null;
		synchronized (this) {
			if (connection != null)
				connection.close();
			connection = c;
			if (c != null)
				c.open();
		}
	}
	
	private void cancelAllActions() {
		// drain empties the map in one step, and listeners are told only when something was
		// actually running.
		Collection<Cancellable> items = actions.drain();
		if (!items.isEmpty()) {
			for (Cancellable item : items) {
				item.cancel();
			}
			notifyChanged();
		}
	}

	private synchronized void closeConnection() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	private void notifyChanged() {
		int size = actions.size();
		// The owner is read once into a local so that the check and the call see the same
		// listener.
		ElementListener owner = this.owner;
		if (owner == null)
			isAvailable(size);
		else
			owner.setIndex(this, size);
	}

	@Override
	public void reset() {
		// Unlike cancelAllActions, this notifies even when nothing was drained.
		for (Cancellable a : actions.drain()) {
			a.cancel();
		}
		notifyChanged();
	}
	
	@Override
	public void onAdded(Cancellable action) {
		removeAction(action, 0);
		if (logger.isLoggable(Level.WARNING))
			logger.warning("Action '" + getName() + "' canceled");
	}

	@Override
	public void onChange(SignalSession c, SpeedSource figure) {
		if (isOn())
			attachSpeedSource(figure);
	}

	@Override
	protected void firePropertyChanged(BlockProperty property, Object value) {
		// The session is refreshed before super notifies property listeners, so they observe the
		// new connection.
		switch (property) {
		case CONDITION:
		case ACTIVE:
			updateConnection();
			break;
		default:
		}
		super.firePropertyChanged(property, value);
	}
	
	public boolean startAction(NamedItem trigger) {
		Scheduler scheduler = getScheduler();
		// A trigger never has two dispatches: a second start for the same trigger, or any start
		// without a scheduler, returns false.
		if (scheduler == null || actions.contains(trigger))
			return false;
		DelayedListExecutor<IdentityKey> action = new CommandDispatcher(this, trigger, 100);
		// Stored before execute, so a completion reported by the dispatcher finds the entry when
		// removeAction looks it up.
		replaceAction(trigger, action);
		action.execute(scheduler, getActionItems().getItems());
		return true;
	}

	@Override
	public void onRemoved(Cancellable action) {
		removeAction(action, 20);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Action '" + getName() + "' finished");
	}

	public boolean cancelAction(NamedItem trigger) {
		// Removal is by key; false means nothing was running for that trigger.
		Cancellable action = actions.remove(trigger);
		if (action == null)
			return false;
		else {
			action.cancel();
			notifyChanged();
			return true;
		}
	}

	@Override
	public final void attachSpeedSource(SpeedSource figure) {
		startAction(figure);
	}

	@Override
	public final void detachSpeedSource(SpeedSource figure) {
		cancelAction(figure);
	}

	@Override
	public void dispose() {
		// The session is closed before the running actions are drained and cancelled, then the
		// base class disposes.
		closeConnection();
		cancelAllActions();
		super.dispose();
	}

}
