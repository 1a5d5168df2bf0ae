/*
 * Callback told that a switchboard's content has changed, receiving that switchboard.
 */
package app.map.item;

public interface Listener {
    void onChange(Switchboard board);
}
