/*
 * Casts each written value to ItemFilter and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.ItemFilter;

class ItemFilterConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	ItemFilterConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeItemFilter((ItemFilter) value);
	}
}
