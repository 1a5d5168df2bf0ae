package app.layout.xml;

import app.railway.control.ItemSet;
import app.railway.control.ItemValue;

/**
 * Builds an ItemSet from item values looked up by their text.
 */
public final class ItemSetHandler extends ItemListParser<ItemValue, ItemSet> {

	public ItemSetHandler(LayoutSource layout) {
		super(layout);
	}

	@Override
	public ItemSet getValue() {
		return createSet();
	}

	/**
	 * Builds a new set from the current items on every call.
	 */
	public ItemSet createSet() {
		return ItemSet.of(getItems(), getType());
	}

	@Override
	protected ItemValue parseItem(String value) {
		return lookupItem(value);
	}
}
