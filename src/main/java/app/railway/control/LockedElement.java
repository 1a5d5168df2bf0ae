/*
 * Base for weakly referenced items that also carry a speed lock. Equality adds a sameSpeed check
 * on the locks, and the hash mixes in the lock's hash, so the lock must not be null.
 */
package app.railway.control;

/**
 * Abstract base for elements carrying a speed lock.
 */
public abstract class LockedElement<T extends SpeedSource> extends WeakRefItem<T> {

    private final Speed        lock;

    protected LockedElement(T source, Speed lock, int size) {
        super(source, size);
        this.lock = lock;
    }

    protected final boolean sameAs(LockedElement<?> other) {
        return super.sameAs(other) && lock.sameSpeed(other.lock);
    }

    public final Speed getLock() {
        return lock;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + lock.hashCode();
    }

}
