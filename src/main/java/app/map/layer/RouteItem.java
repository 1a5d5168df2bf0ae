/*
 * Panel that links the opposite of its delegate direction to its builder direction, adding a
 * marked link when selected.
 */
package app.map.layer;

import app.map.item.Direction;

public final class RouteItem extends LayoutPanel<ShapedItem> implements SelectorItem {

	/**
	 * Creates a new instance.
	 *
	 * @param direction The orientation of the panel.
	 */
	public RouteItem(Direction direction) {
		super(direction);
	}

	@Override
	public void accept(ToolContext g) {
		Direction first = getDelegate().getOpposite();
		Direction second = getBuilder();

		validate();

		g.setRect((Rect)this);

		// The marked link appears only with a selection count above zero; the filled link follows
		// in every case.
		if (getSelectionCount() > 0) {
			g.useMarkStyle();
			g.begin();
			g.link(first, second);
		}

		g.useFill(true);

		g.begin();
		g.link(first, second);
	}

}
