/*
 * Tile base for sized targets: the no-argument constructor fixes Direction.NONE, the other passes
 * its direction straight on.
 */
package app.map.layer;

import app.map.item.Direction;

public abstract class BaseWidget extends BaseTile implements SizedTarget {

	protected BaseWidget() {
		super(Direction.NONE);
	}

	protected BaseWidget(final Direction direction) {
		super(direction);
	}
}
