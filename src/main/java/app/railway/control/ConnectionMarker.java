/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package app.railway.control;

public interface ConnectionMarker {

}
