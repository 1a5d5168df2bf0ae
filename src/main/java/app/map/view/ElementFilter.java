/*
 * Predicate over map edges. PickCriteria uses it to decide which tapped edges want a menu.
 */
package app.map.view;

import app.railway.control.Edge;

public interface ElementFilter {
	public boolean accept(Edge element);
}
