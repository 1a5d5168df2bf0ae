package accessory;

import app.flow.path.RouteSource;
import app.railway.control.RouteController;
import app.util.ImmutableList2;
import app.util.MapFactory;
import java.util.Map;

/**
 * Lazily creates and caches one entry per route controller.
 *
 * @param <R>
 *            The type of the route controller used as key.
 * @param <E>
 *            The type of the cached entry.
 */
public abstract class KeyedCache <R extends RouteController, E extends RouteSource <?>> {

	private final Map <R, E> cache;

	public KeyedCache() {
		cache = MapFactory.newHashMap();
	}

	protected abstract E createEntry(R controller);

	/**
	 * Returns every entry and empties the cache in one locked step. An empty cache yields the
	 * empty list.
	 */
	public final synchronized ImmutableList2<E> drain() {
		if (cache.isEmpty())
			return ImmutableList2.empty();
		ImmutableList2<E> copy = ImmutableList2.copyOf(cache.values());
		cache.clear();
		return copy;
	}

	/**
	 * Creation runs under the lock, so concurrent callers get a single entry per controller. A
	 * null from createEntry is not reused, so the next call creates again.
	 */
	public final synchronized E getOrCreate(R controller) {
		E data = cache.get(controller);
		if (data == null) {
			data = createEntry(controller);
			cache.put(controller, data);
		}
		return data;
	}

	public final synchronized E get(R controller) {
		return cache.get(controller);
	}

	public final synchronized E remove(R controller) {
		return cache.remove(controller);
	}

}
