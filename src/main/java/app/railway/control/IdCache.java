package app.railway.control;

/**
 * Pre-builds ElementId objects for 0 up to count minus one and hands them out by index; any other
 * id is created anew on each call.
 */
public final class IdCache {
    private final ElementId[] ids;

    public static IdCache create(int count) {
        return new IdCache(count);
    }

    private IdCache(int count) {
        ids = new ElementId[count];
        for (int i = 0; i < count; ++i) {
            // Index 0 holds ElementId.ZERO, since fromInt returns that for zero.
            ids[i] = ElementId.fromInt(i);
        }
    }

    public ElementId get(int id) {
        if (id >= 0 && id < ids.length) return ids[id];
        return ElementId.fromInt(id);
    }
}
