package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.text.TextDirection;

/**
 * Common base class for items with a task runner and bounds.
 * @param <R> the runner type
 */
public abstract class BaseItem<R extends TaskRunner> {

    /** task runner to queue actions. */
    protected final R executor;

    /** container which owns this instance. */
    protected TextDirection owner;

    /** item bounds. */
    protected final TextRect bounds;

    /**
     * Create layer item with executor.
     * @param executor task executor
     * @param owner the container which owns this instance
     */
    public BaseItem(final R executor, final TextDirection owner) {
        // The bounds object is final, so later changes go through it and never replace it.
        this.executor = executor;
        this.owner = owner;
        this.bounds = new TextRect();
    }

    /**
     * Get the container of this item
     * @return the owning container
     */
    public final TextDirection getOwner() {
        return owner;
    }

    /**
     * Post a runnable to the executor.
     * @param run the runnable
     */
    public final void post(final Runnable run) {
        // The runnable is handed to the executor, which decides when it runs.
        executor.execute(run);
    }

    /**
     * Test whether the bounds contain the given coordinates.
     * @param rx the x coordinate
     * @param ry the y coordinate
     * @return whether the point is contained
     */
    public final boolean contains(final double rx, final double ry) {
        return bounds.contains(rx, ry);
    }

    /**
     * Test whether the bounds intersect with the given rectangle.
     * @param rect the rectangle to test
     * @return whether there is an intersection
     */
    public final boolean intersects(final Bounds rect) {
        // check if any part is within test area
        return !bounds.isEmpty() && !bounds.isDisjoint(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
    }

    /**
     * Test whether the bounds contain the given point.
     * @param p the point
     * @return whether the point is contained
     */
    public final boolean contains(final Point p) {
        return contains(p.x, p.y);
    }

    /**
     * Forwards to the executor's onDone callback. PropertyListener calls this when a signal's TYPE
     * changes.
     */
    public final void stop() {
        executor.onDone();
    }

    /**
     * Forwards to the executor's onCancel callback. PropertyListener calls this on span, car,
     * name, active, direction and speed changes.
     */
    public final void start() {
        executor.onCancel();
    }

    public final void extend(final double width, final double height) {
        bounds.setPosition(width, height);
    }

    /**
     * Truncate a string to a maximum number of characters.
     * @param rawText the text to truncate
     * @param count the maximum number of characters to keep the string unchanged
     * @return the processed text
     */
    public static String truncate(final String rawText, final int count) {
        // Text longer than count is cut to count characters plus "..", so the result can be count
        // + 2 long: ("Station", 4) gives "Stat..". Shorter or equal text is returned as is. Null
        // text throws, and a negative count throws StringIndexOutOfBoundsException for any text.
        final String text;

        if (rawText.length() > count) {
            text = rawText.substring(0, count) + "..";
        } else {
            text = rawText;
        }

        return text;
    }

}
