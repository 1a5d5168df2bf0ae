package app.railway.control;

import app.util.Keyed;

/**
 * Wait progress snapshot.
 *
 * @param <T> source item type
 */
public class WaitProgress<T extends NamedItem> implements Keyed<T> {

    protected final long total;
    protected final long elapsed;
    protected final T item;
    protected final StartMode status;

    protected WaitProgress(long total, long elapsed, T item, StartMode status) {
        this.total = total;
        this.elapsed = elapsed;
        this.item = item;
        this.status = status;
    }

    /**
     * Get the waiting item.
     *
     * @return the item
     */
    public final T getItem() {
        return item;
    }

    /**
     * Get total waiting time in milliseconds.
     *
     * @return the time in ms
     */
    public final long getTotal() {
        return total;
    }

    /**
     * Further status detail.
     *
     * @return the status
     */
    public StartMode getStatus() {
        return status;
    }

    /**
     * Get elapsed time fraction (0-1).
     *
     * @return elapsed fraction of total
     */
    public final float getFraction() {
        // A zero total reports 0 instead of dividing by zero; for example 1500 ms elapsed of 6000
        // ms gives 0.25.
        return isZero() ? 0.0f : ((float) elapsed) / total;
    }

    /**
     * Get remaining time.
     *
     * @return remaining time in ms
     */
    public final long getRemaining() {
        // Nothing clamps this, so it is negative once elapsed exceeds total.
        return total - elapsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses the runtime class, so a subclass instance never equals a base instance.
        if ((obj == null) || getClass() != obj.getClass()) {
            return false;
        }
        final WaitProgress<?> other = (WaitProgress<?>) obj;
        // The item is compared by reference, and the status takes no part in equality or the hash
        // code.
        if ((total != other.total) || (elapsed != other.elapsed) || (item != other.item)) {
            return false;
        }
        return true;
    }

    /**
     * Get the time that elapsed. Current snapshot of elapsed time.
     *
     * @return the elapsed time in ms
     */
    public final long getElapsed() {
        return elapsed;
    }

    /**
     * Checks if this event represents zero-time waiting.
     *
     * @return true only if the total time is zero
     */
    public final boolean isZero() {
        return total == 0;
    }

    @Override
    public final T getKey() {
        return item;
    }

    /**
     * Check whether elapsed time is nonzero.
     *
     * @return true only if elapsed time is greater than zero
     */
    public final boolean hasElapsed() {
        return elapsed > 0;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + (int) (total ^ (total >>> 32));
        result = (prime * result) + (int) (elapsed ^ (elapsed >>> 32));
        result = (prime * result) + ((item == null) ? 0 : item.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The fraction is shown as a rounded percentage, so 0.25 prints as 25%.
        return "Waiting period: " + total + " ms, (" + Math.round(getFraction() * 100.0f) + "%)";
    }

}
