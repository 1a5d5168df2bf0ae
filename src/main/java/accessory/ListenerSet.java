package accessory;

import app.railway.control.Attribute2;
import app.railway.control.PortSource;
import app.util.ImmutableSet;
import app.util.Sets;
import java.util.Iterator;
import java.util.Set;

/**
 * Container of listeners.
 * <p>The content listeners may only be modified by updating the whole set, so the returned variable
 * should not be cached, as the value may be replaced.
 * @param <C> the listener type which this set may store
 * @param <L> an argument to be given back to the clients at each update action
 */
public abstract class ListenerSet<C extends Attribute2<?,?>, L> implements Iterable<C> {
	
	/** Data object which may keep track of listener changes at update operations. */
	public interface ChangeCollector<I> {
		void add(I i);
		void remove(I i);
	}
	
	/** Argument passed to the listeners at each addition or removal. */
	private final L listenerArg;
	
	/** Set of listeners to notify. */
	private ImmutableSet<C> listeners;

	/** Constructor to be invoked by subclasses.
	 * @param listenerArgument the argument to be passed to {@link #onAdded} and {@link #onRemoved}
	 */
	public ListenerSet(L listenerArgument) {
		// The set is never mutated, only replaced. Readers get a snapshot that later updates
		// cannot change.
		this.listenerArg = listenerArgument;
		this.listeners = ImmutableSet.empty();
	}
	
	private Set<C> collectSet(PortSource<C> portSource) {
		int size = portSource.size2();
		// Null stands for an empty source, and updateSet treats it as "remove all".
		if (size == 0)
			return null;
		Set<C> set = Sets.newHashSet(size);
		portSource.collectPorts(set);
		return set;
	}
	
	/** Clears contents of the set.
	 * @return the former listener set
	 */
	private synchronized ImmutableSet<C> takeListeners() {
		ImmutableSet<C> result = this.listeners;
		this.listeners = ImmutableSet.empty();
		return result;
	}

	private synchronized ImmutableSet<C> getListeners() {
		return this.listeners;
	}

	/** Clears the listener set and notifies about each removed listener.
	 * Unlike {@link #updateSet} no change collector is informed.
	 */
	public final void clearListeners() {
		// The set is swapped out under the lock. Removal callbacks then run outside it.
		Iterator<C> it = this.takeListeners().iterator();
		while (it.hasNext()) {
			C listener = it.next();
			this.onRemoved(listener, this.listenerArg);
		}
	}

	/**
	 * Invoked after a listener has been added to this set.
	 * @param listener the added listener
	 * @param target the target registered with the listener
	 */
	public abstract void onAdded(C listener, L target);
	
	/** Removes an old listener and adds a new one, notifying about each change.
	 * @param oldListener the former listener to be removed, or {@code null} to add the new listener only
	 * @param newListener the new listener to be stored, or {@code null} to remove the old listener only
	 * @return {@code true} if an item has been removed/added to this set
	 * @see #update
	 */
	public final synchronized boolean swap(C oldListener, C newListener) {
		boolean updated = false;
		if (oldListener != null) {
			ImmutableSet<C> newListeners = this.listeners.minus(oldListener);
			// plus and minus return the same instance when nothing changes, so identity shows
			// whether the set changed. This keeps callbacks from firing twice.
			if (newListeners != this.listeners) {
				this.listeners = newListeners;
				updated = true;
				this.onRemoved(oldListener, this.listenerArg); 
			}
		}
		if (newListener != null) {
			ImmutableSet<C> newListeners = this.listeners.plus(newListener);
			// Add listener only once
			if (newListeners != this.listeners) {
				this.listeners = newListeners;
				updated = true;
				this.onAdded(newListener, this.listenerArg);
			}
		}
		return updated;
	}
	
	/** Updates a set of listeners and communicates additions/removals.
	 * @param changeCollector the destination for keeping track of new listeners
	 * @return {@code true} if this set has been updated
	 */
	public final synchronized boolean update(PortSource<C> listeners, ChangeCollector<C> changeCollector) {
		Set<C> newSet = this.collectSet(listeners);
		return this.updateSet(newSet, changeCollector);
	}
	
	/** Removes the listeners of the first source, adds those of the second and communicates additions/removals.
	 * @param changeCollector the destination for keeping track of new listeners
	 * @return {@code true} if this set has been updated
	 */
	public final boolean updateBoth(PortSource<C> listeners1, PortSource<C> listeners2, ChangeCollector<C> changeCollector) {
		// Sources are collected before updateSets takes the lock.
		Set<C> set1 = this.collectSet(listeners1);
		Set<C> set2 = this.collectSet(listeners2);
		return this.updateSets(set1, set2, changeCollector);
	}
	
	/** Replaces the listener set and notifies about each addition and removal.
	 * @see #update
	 */
	public final synchronized boolean updateSet(Set<C> listeners, ChangeCollector<C> changeCollector) {
		boolean updated = false;
		if (listeners == null || listeners.isEmpty()) {
			if (this.listeners.isEmpty())
				return false;
			updated = true;
			for (C listener : this.listeners) {
				this.onRemoved(listener, this.listenerArg);
				if (changeCollector != null)
					changeCollector.remove(listener);
			}
			this.listeners = ImmutableSet.<C>empty();
		} else {
			if (this.listeners.isEmpty()) {
				// Starting from empty, every listener is an addition. The caller's set is copied,
				// so later changes to it do not leak in.
				for (C listener : listeners) {
					this.onAdded(listener, this.listenerArg);
					if (changeCollector != null)
						changeCollector.add(listener);
				}
				this.listeners = ImmutableSet.copyOfCollection(listeners);
				return true;
			}
			
			// Removals are reported before additions, and each callback runs while the lock is
			// held.
			for (C listener : this.listeners) {
				if (!listeners.contains(listener)) {
					this.onRemoved(listener, this.listenerArg);
					if (changeCollector != null)
						changeCollector.remove(listener);
					updated = true;
				}
			}
			
			for (C listener : listeners) {
				if (!this.listeners.contains(listener)) {
					this.onAdded(listener, this.listenerArg);
					if (changeCollector != null)
						changeCollector.add(listener);
					updated = true;
				}
			}
			// With no difference, the current instance is kept.
			if (updated)
				this.listeners = ImmutableSet.copyOfCollection(listeners);
		}
		return updated;
	}

	/** Modifies the listener set by elementary actions.
	 * Listeners contained in both sets are not removed.
	 * @param changeCollector the destination for keeping track of the new listener set
	 * @return {@code true} if there have been any changes
	 */
	public final synchronized boolean updateSets(Set<? extends C> removed, Set<? extends C> added, ChangeCollector<C> changeCollector) {
		boolean updated = false;
		if (removed != null && !removed.isEmpty()) {
			if (added != null) {
				// Both argument sets are modified. Listeners in both sets stay. For example,
				// removed {a,b} and added {b,c} on current {a,b} remove only a, then add only c.
				removed.removeAll(added);
			}
			for (C listener : removed) {
				this.onRemoved(listener, this.listenerArg);
				if (changeCollector != null)
					changeCollector.remove(listener);
			}
			this.listeners = this.listeners.difference(removed);
			updated = true;
		}
		if (added != null) {
			// Already present listeners are dropped so onAdded fires once per real addition.
			added.removeAll(this.listeners);
			if (!added.isEmpty()) {
				for (C listener : added) {
					this.onAdded(listener, this.listenerArg);
					if (changeCollector != null)
						changeCollector.add(listener);
				}
				this.listeners = this.listeners.union(added);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Invoked after a listener has been removed from this set.
	 * @param listener the removed listener
	 * @param target the target registered with the listener
	 */
	public abstract void onRemoved(C listener, L target);
	
	/** Determines whether there is no listener to be notified. */
	public final boolean isEmpty() {
		return this.getListeners().isEmpty();
	}

	/** Provides an iterator to the content listeners. */
	@Override
	public final Iterator<C> iterator() {
		return this.getListeners().iterator();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * This override lists the listener items at the time the call is made.
	 */
	@Override
	public String toString() {
		return "ListenerSet: " + this.getListeners();
	}
	
}
