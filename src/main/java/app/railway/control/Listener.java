/*
 * Marker interface: a layout marker with no members of its own.
 */
package app.railway.control;

public interface Listener extends LayoutMarker
{
}
