/*
 * Callback that receives the time of each tick in milliseconds.
 */
package app.map.layer;

public interface TickListener {
    void onTick(long timestamp);
}
