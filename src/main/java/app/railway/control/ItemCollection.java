/*
 * Narrows ElementCollection to elements of a Locomotive subtype.
 */
package app.railway.control;

public interface ItemCollection
        <V extends Locomotive> extends ElementCollection<V> {
}
