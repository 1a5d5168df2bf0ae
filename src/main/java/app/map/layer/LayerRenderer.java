package app.map.layer;

import app.drawing.TaskExecutor;
import app.railway.control.Cancelable;
import app.railway.control.Clock;

/**
 * Drawing panel for use in {@link LayerGroup} instances.
 */
public interface LayerRenderer extends TaskExecutor {

    /**
     * Schedules a {@link Runnable} instance.
     *
     * @param task {@link Runnable} event
     * @param timeout Timeout in milliseconds
     * @return {@link Cancelable} instance
     */
    Cancelable schedule(Runnable task, int timeout);

    /**
     * Starts displaying the provided {@link Item}.
     *
     * @param item {@link Item} to display
     */
    void addItem(Item item);

    /**
     * Adds a tick listener.
     *
     * @param listener {@link TickListener} to add
     */
    void addListener(TickListener listener);

    /**
     * Removes a previously added tick listener.
     *
     * @param listener {@link TickListener} to remove
     */
    void removeListener(TickListener listener);

    /**
     * Closes this renderer.
     */
    void close();

    /**
     * Gets the animation clock.
     *
     * @return {@link Clock} instance
     */
    Clock getClock();

    /**
     * Refreshes this panel.
     */
    void refresh();
}
