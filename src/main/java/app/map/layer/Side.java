package app.map.layer;

import app.drawing.Point;

public enum Side {

	NONE,
	/**
	 * Left side of a segment
	 */
	LEFT, 
	/**
	 * Right side of a segment
	 */
	RIGHT;

	/**
	 * Only the sign matters: negative gives LEFT, positive gives RIGHT, exactly zero gives NONE.
	 */
	private static Side sideOf(double factor) {
		Side out = NONE;
		if (factor < 0)
			out = LEFT;
		else if (factor > 0)
			out = RIGHT;
		return out;
	}
	
	/**
	 * Returns side of item based on current view
	 * @param item item to test
	 * @param point position of probe
	 */
	public static Side sideOfPoint(Item item, Point point) {
		// Rotates the offset from the centre into the item's facing. Facing NORTH, dx = 3 gives
		// RIGHT. Diagonals add unnormalised axes.
		Rect rect = item.getLocation();
		double dx = point.x - rect.centerX();
		double dy = point.y - rect.centerY();
		switch (item.getBuilder()) {
		case NORTH: 
			return sideOf(dx);
		case WEST: 
			return sideOf(-dy);
		case SOUTH: 
			return sideOf(-dx);
		case EAST: 
			return sideOf(dy);
		case NORTH_WEST:
			return sideOf(dx - dy);
		case NORTH_EAST: 
			return sideOf(dx + dy);
		case SOUTH_WEST:
			return sideOf(-dy - dx);
		case SOUTH_EAST:
			return sideOf(dy - dx);
		}
		return Side.NONE;
	}

	public boolean isNone() {
		return this == NONE;
	}
	
	public boolean isLeft() {
		return this == LEFT;
	}
	

}
