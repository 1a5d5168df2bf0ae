/*
 * Input state for one tap, built by MapView.dispatchTap. The tap count becomes getCount. A
 * confirmed tap counts as a select and action event, and an unconfirmed press counts as a move
 * event.
 */
package app.map.view;

import app.drawing.Point;
import app.railway.control.Edge;
import app.map.layer.InputState;

public final class PickCriteria extends InputState {

	private final int level;
	private final boolean exclusive;
	private final ElementFilter filter;

	public PickCriteria(Point mapPos, Point screenPos, int level, boolean exclusive,
	                    ElementFilter filter) {
		super(mapPos, screenPos);
		this.level     = level;
		this.exclusive = exclusive;
		this.filter    = filter;
	}

	@Override
	public int getCount() {
		return this.level;
	}

	@Override
	public boolean wantsMenu(Edge edge) {
		// With no filter, no edge wants a menu.
		return this.filter != null ? this.filter.accept(edge) : false;
	}

	@Override
	public boolean isSelectEvent() {
		return this.exclusive;
	}

	@Override
	public boolean isMoveEvent() {
		return !this.exclusive;
	}

	@Override
	public boolean isAction() {
		return this.exclusive;
	}

}
