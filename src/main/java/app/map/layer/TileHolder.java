package app.map.layer;

import app.map.item.Direction;

/**
 * An item whose direction can be changed.
 */
public interface TileHolder extends Item
{
	/**
	 * Change the direction of this item.
	 *
	 * @param direction the new direction
	 */
	void setLocation(Direction direction);
}
