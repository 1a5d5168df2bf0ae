/*
 * Declares an empty marker interface with no methods.
 */
package app.control.modules;

public interface ConfigMarker {
}
