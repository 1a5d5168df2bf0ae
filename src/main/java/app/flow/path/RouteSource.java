/*
 * Marker interface with no members, parameterized by a Blockable type.
 */
package app.flow.path;

import app.railway.control.Blockable;

public interface RouteSource<R extends Blockable> {
}
