/*
 * Casts each written value to LaneSideInfo and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.LaneSideInfo;

class LaneSideInfoConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	LaneSideInfoConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeLaneSideInfo((LaneSideInfo) value);
	}
}
