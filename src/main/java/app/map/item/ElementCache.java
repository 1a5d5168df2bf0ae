/*
 * Keeps the current group of boards as an atomically swapped immutable snapshot and tells
 * registered listeners when a replacement differs in content. setBoards and clear both pass
 * through replaceSnapshot, and listeners are notified through EventDispatcher only when that
 * reports a change. getSelected reads the current snapshot and gathers the image locations used by
 * its image items.
 */
package app.map.item;

import app.io.Location;
import app.railway.control.EventDispatcher;
import app.railway.control.LayoutController;
import accessory.TaskHost;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.util.SortedArraySet;
import app.util.SynchronizedList;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Default implementation of the {@link Switchboard} interface. */
public final class ElementCache implements Switchboard {
	private final SynchronizedList<Listener> listeners = SynchronizedList.empty();

	private final TaskHost host;

	private final AtomicReference<ImmutableList2<Board>> boardsRef;
	private final AtomicReference<SwitchboardLook> stateRef;
	private final AtomicReference<EnumBitSet<ZoomMode>> resultRef;

	/** Creates a new instance. */
	public ElementCache(TaskHost host) {
		ImmutableList2<Board> empty = ImmutableList2.empty();

		this.host = host;
		this.boardsRef = new AtomicReference<>(empty);
		this.stateRef = new AtomicReference<>(SwitchboardLook.getDefault());
		this.resultRef = new AtomicReference<>(EnumBitSet.noneOf(ZoomMode.class));
	}

	@Override
	public LayoutController getLayout() {
		return this.host.getRoutes();
	}

	/** @see Switchboard#removeListener(Listener) */
	@Override
	public final void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/** Notifies the attached {@link Listener} instances. */
	public final void notifyListeners() {
		// Listeners are not called here; the listener list is wrapped in an ItemSubscriber that
		// EventDispatcher executes.
		EventDispatcher.execute(new ItemSubscriber(this, this.listeners));
	}

	/** @see Switchboard#addListener(Listener) */
	@Override
	public final void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	@Override
	public final Set<Location> getSelected() {
		// Being a set, a location shown by several image items is added only once.
		Set<Location> result = SortedArraySet.create();
		MapItem item;

		for (Board layer : getBoards()) {
			for (MapItem widget : layer.getItems()) {
				item = widget;

				if (item instanceof ImageItem) {
					Location file = ((ImageItem)item).getImage();

					// Image items with an empty location are skipped, so no boards or no images
					// yields an empty set.
					if (!file.isEmpty()) {
						result.add(file);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Sets the specified group of boards and notifies the listeners if it differs from the
	 * previous one.
	 *
	 * @param layers The group of boards.
	 */
	@Override
	public void setBoards(ImmutableList2<Board> layers) {
	    // Setting a list equal in content to the current one stores it but notifies nobody; two
	    // equal calls in a row notify at most once.
	    if (replaceSnapshot(layers)) {
	    	notifyListeners();
	    }
	}

	@Override
    public ImmutableList2<Board> getBoards() {
		return boardsRef.get();
    }

    /** Clears the boards. */
	@Override
	public final void clear() {
		setBoards(ImmutableList2.empty());
	}

	protected final boolean replaceSnapshot(ImmutableList2<Board> value) {
		// getAndSet stores the new list even when contents match, so the field always holds the
		// latest instance; the result is true only when contents differ.
		ImmutableList2<Board> cached = this.boardsRef.getAndSet(value);

		return !cached.contentEquals(value);
	}

}
