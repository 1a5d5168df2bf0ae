package app.cache;

import app.util.ImmutableList2;
import app.util.MapFactory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * A cache for image objects referenced by {@linkplain String} keys.
 * <p>
 * The cache uses a hash table to map keys to objects. {@link Entry} objects
 * created for images obtained from the image source wrap the values as weak
 * references. These enable the garbage collector to free those objects under
 * memory pressure.
 *
 * @param <T> the objects contained in cache values
 */
public final class ImageCache<T> {

	/**
	 * Generic factory method for a new instance of this class.
	 *
	 * @param <V>        the objects contained in cache values
	 * @param source     the image providing object (loader)
	 * @param capacity   number of entries for the internal hash table
	 * @return the created instance
	 */
	public static final <V> ImageCache<V> create(ImageSource<V> source, int capacity) {
		// Every cache miss calls the source while the cache monitor is held.
		return new ImageCache<V>(source, capacity);
	}

	/**
	 * An entry returned by the cache, consisting of a key and value.
	 *
	 * @param <T> the objects contained in cache values
	 */
	public static final class Entry<T> {

		/**
		 * Generic factory method that produces an entry with a strong reference
		 * to the value, which prevents it from being collected.
		 *
		 * @param <V>   the object type
		 * @param key   the string identifier
		 * @param value the value
		 * @return the newly created entry
		 */
		public static <V> Entry<V> of(String key, V value) {
			// A strong entry with a non-null value never expires. With a null value, its limit
			// NONE never compares lower, so it expires five seconds after creation, like an empty
			// weak entry.
			return new Entry<V>(key, value, null, SizeLimit.NONE);
		}

		/**
		 * Creates an entry that holds the value only through a weak reference.
		 * An entry without a value expires five seconds after its creation.
		 *
		 * @param <V>   the object type
		 * @param key   the string identifier
		 * @param value the true image, maybe {@code null}
		 * @param limit restriction on the size of the image
		 * @return the newly created entry
		 */
		public static <V> Entry<V> ofWeak(String key, V value, SizeLimit limit) {
			// A null value gets no reference at all, so isExpired applies the five-second rule
			// instead of the cleared-reference test.
			Reference<V> weak = (value != null) ? new WeakReference<>(value) : null;
			return new Entry<>(key, null, weak, limit);
		}

		private final String key;
		private final T strongValue;
		private final Reference<T> dynamicValue;
		private final SizeLimit limit;

		// This is the creation time, not the last access time.
		private final long time;

		private Entry(String key, T strongValue, Reference<T> weakValue, SizeLimit limit) {
			this.key = key;
			this.strongValue = strongValue;
			dynamicValue = (weakValue != null) ? weakValue : null;
			this.limit = limit;

			// Only the five-second expiry of entries that hold no reference reads this.
			time = System.currentTimeMillis();
		}

		/**
		 * The actual cached image object.
		 *
		 * @return live image (maybe {@code null} if it was garbage collected)
		 */
		public T getValue() { return (dynamicValue != null) ? dynamicValue.get() : strongValue; }

		/**
		 * Indicates whether the cache entry is considered obsolete (its value
		 * nulled via a cleared weak reference) or too small for the size
		 * limit.
		 *
		 * @param limit a restriction on the size of a valid image
		 * @return {@code true} for an obsolete entry
		 */
		public boolean isExpired(SizeLimit limit) {
			// A non-null strong reference means the value is wanted for sure.
			if (strongValue != null) return false;

			// The second condition checks whether the weak reference has been
			// cleared by the garbage collector.

			return (this.limit.compareTo(limit) < 0) ? true
				: (dynamicValue != null) ? (dynamicValue.get() == null)
					// An entry without a value expires after five seconds.
				: System.currentTimeMillis() - time > 5_000;
		}

		@Override
		public String toString() { return key; }

	} // end of Entry

	/**
	 * The internal storage, guarded by the monitor of this cache.
	 */
	private final Map<String, Entry<T>> entries;

	private final ImageSource<T> source;

	private ImageCache(ImageSource<T> source, int capacity) {
		this.source = source;
		entries = MapFactory.newHashMap(capacity);
	}

	/**
	 * Returns the internal collection of cache entries. The returned list is
	 * unable to directly change the state of the underlying collection.
	 *
	 * @return immutable list of key-value pairs contained in this cache
	 */
	public synchronized ImmutableList2<Entry<T>> values() {
		// The copy is taken under the monitor, so callers can iterate it without holding the lock.
		return ImmutableList2.copyOf(entries.values());
	}

	/**
	 * Returns an image object for the specified key either from this cache or
	 * from the external source (as an expensive fallback).
	 * <p>
	 * An image obtained from the source replaces any existing entry for the
	 * key, also when the source returns {@code null}.
	 *
	 * @param key a query passed to the external source
	 * @param limit restriction on acceptable size of the image
	 * @return image object or {@code null}
	 */
	public synchronized T get(String key, SizeLimit limit) {
		Entry<T> entry = entries.get(key);
		T image;
		// An entry stored for a smaller limit than requested counts as expired. For example, an
		// entry for 100x100 (area 10000) is expired when 200x200 (area 40000) is asked for. An
		// entry stored for a larger or equal limit is reused.
		if (entry != null && !entry.isExpired(limit))
			image = entry.getValue();
		else {
			// The source runs while the cache monitor is held, so other lookups wait for the load.
			image = source.get(key, limit);
			// A null result is stored too. For the next five seconds, requests with the same or a
			// smaller limit return null without calling the source again.
			entries.put(key, Entry.ofWeak(key, image, limit));
		}
		return image;
	}

	/**
	 * Inserts a specified key and image into the cache replacing any existing
	 * mapping.
	 *
	 * @param key the object key
	 * @param image the image object
	 */
	public synchronized void put(String key, T image) {
		// A non-null image stays until it is replaced or the cache is cleared; the garbage
		// collector cannot free it.
		entries.put(key, Entry.of(key, image));
	}

	/**
	 * Removes all mappings from this cache.
	 */
	public synchronized void clear() {
		entries.clear();
	}

	@Override
	public String toString() {
		// values() takes the lock itself, so the count and the list come from one snapshot.
		final Collection<Entry<T>> all = values();
		return "Cached images (" + all.size() + ") = " + all;
	}

} // end of ImageCache
