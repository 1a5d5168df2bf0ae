package app.station.listeners;

import app.railway.control.Attribute2;

/**
 * Told when a property of an item changes.
 *
 * @param <T> item type
 * @param <G> property type
 */
public interface PropertyListener<T, G> extends Listener {

	/**
	 * Reports a property change.
	 * @param _item the item
	 * @param _property the property
	 * @param _value the new value
	 */
	void onPropertyChanged(T _item, G _property, Object _value);

	/**
	 * Reports that the item was disposed (removed); its listeners are let go after this.
	 * @param _item the item
	 */
	default void notifyDisposed(Attribute2 _item) {
		// nothing by default
	}

}
