/*
 * Generic over the item type V, so the same five callbacks serve any kind of item. None has a
 * default body, so an implementer must provide all five.
 */
package app.station.listeners;

import app.railway.control.Direction;

/**
 * Item callbacks for additions, values, ranges, directions and flags.
 *
 * @param <V> item type
 */
public interface ItemListener<V> extends Listener {

	void onAdded(V _item);

	void onValueChanged(V _item, int _value);

	void onRangeChanged(V _item, int _minimum, int _maximum);

	void onDirectionChanged(V _item, Direction _direction);

	void onFlagChanged(V _item, int _flags);

}
