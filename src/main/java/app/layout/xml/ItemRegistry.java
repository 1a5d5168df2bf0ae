package app.layout.xml;

import app.railway.control.NamedItem;
import app.util.DequeList;
import app.util.MapFactory;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Registry-like object
 */
public abstract class ItemRegistry<T extends NamedItem> {

    private static final Logger log = Logger.getLogger(ItemRegistry.class.getName());

    /**
     * The name cache is filled lazily. While it is empty, items are tracked in the list only.
     */
    private final Map<String, T> cache = MapFactory.newHashMap();
    private final DequeList<T> items = DequeList.empty();

    public final T getOrCreate(final String name) {
        T item;
        // With an empty cache the listed items are cached first, so a second call with the same
        // name returns the same item.
        fillCache();
        item = cache.get(name);
        if (item == null) {
            item = create(name);
            cache.put(name, item);
        }
        // The item is added only if it is not listed yet, so a name is listed once.
        if (!items.contains(item)) {
            items.add(item);
        }
        return item;
    }

    public final void clear() {
        cache.clear();
        items.clear();
    }

    public final void add(T item) {
        if (!cache.isEmpty()) {
            cache.put(item.getName(), item);
        }
        items.add(item);
    }

    public final T getLast() {
        return items.isEmpty() ? null : items.getLast();
    }

    public final boolean isUnregistered(String name) {
        // An empty cache is filled from the list first, so listed names count as registered.
        fillCache();
        return !cache.containsKey(name);
    }

    private void fillCache() {
        if (cache.isEmpty()) {
            for (T item : items) {
                cache.put(item.getName(), item);
            }
        }
    }

    protected abstract T create(String name);

    public final List<T> getItems() {
        int size = cache.size();
        // Items created only through getByName are in the cache but not the list, and they are
        // appended at the end. Listed names are kept in the cache.
        if (size != 0 && size != items.size()) {
            log.warning("Not all items referenced in list");
            for (T item : cache.values()) {
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
            return items;
        }
        return items;
    }

    public final T getByName(final String name) {
        if (name == null) {
            return null;
        } else if (cache.isEmpty()) {
            if (items.isEmpty()) {
                T item = create(name);
                cache.put(name, item);
                return item;
            }
            fillCache();
        }
        T item = cache.get(name);
        if (item == null) {
            item = create(name);
            cache.put(name, item);
        }
        return item;
    }
}
