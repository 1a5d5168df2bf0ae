/*
 * Marker type that makes a Switchable usable as a member of a RouteGroup.
 */
package app.railway.control;

public interface Blockable extends Switchable {

}
