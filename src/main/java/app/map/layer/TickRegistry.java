/*
 * Lets callers register and remove tick listeners and signal when they are done.
 */
package app.map.layer;

public interface TickRegistry {
    void addListener(TickListener listener);
    void removeListener(TickListener listener);
    void onDone();
}
