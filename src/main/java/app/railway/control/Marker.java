/*
 * Empty interface declaring no methods; StateProvider extends it.
 */
package app.railway.control;

public interface Marker {
}
