/*
 * Self-typed contract for types that expose an int value and can produce an instance for a given
 * int.
 */
package app.util;

public interface IntValued<T extends IntValued<T>> {
    public int getValue();
    public T forValue(int value);
}
