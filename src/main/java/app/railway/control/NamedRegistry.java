/*
 * Resolves named speed sources first from a lazily created local map of registered items and then
 * from the backing collection. register adds to that map and replaces any earlier item with the
 * same name, so a registered item wins over the collection's item of that name.
 */
package app.railway.control;

import app.util.MapFactory;
import java.util.Map;

public abstract class NamedRegistry<T extends SpeedSource, C extends ElementCollection<T>> {

    protected final C source;
    private Map<String, T> cache;

    protected NamedRegistry(C items) {
        source = items;
    }

    public final T getByName(String name) {
        T item;
        Map<String, T> map = cache;
        if (map != null) {
            item = map.get(name);
        } else {
            item = null;
        }
        if (item == null)
            item = source.getByName(name);
        return item;
    }

    public final void register(T item) {
        Map<String, T> map = cache;
        if (map == null) {
            cache = map = MapFactory.newHashMap();
        }
        map.put(item.getName(), item);
    }

    public String toString() {
        Map<String, T> map = cache;
        if(map == null)
            return "Map empty";
        return "Map size=" + map.size();
    }
}
