/*
 * Caches edges by name, creating missing ones through the factory passed to of.
 */
package app.railway.control;

public final class NamedItemCache<G extends Edge> extends NamedRegistry<G, EdgeFactory<G>> {

    private NamedItemCache(EdgeFactory<G> f) {
        super(f);
    }

    public static <T extends Edge> NamedItemCache<T>
    of(EdgeFactory<T> factory) {
        return new NamedItemCache<>(factory);
    }

    public G getOrCreate(String name) {
        G group = getByName(name);

        if (group == null) {
            // A missing name is created with an empty second argument and registered before it is
            // returned.
            group = source.create(name, "");

            register(group);
        }
        return group;
    }
}
