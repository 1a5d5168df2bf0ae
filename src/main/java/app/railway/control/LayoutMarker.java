/*
 * Declares an interface with no members; implementing it only makes a type a LayoutMarker.
 */
package app.railway.control;

public interface LayoutMarker {
}
