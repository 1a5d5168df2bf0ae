/*
 * Casts each written value to CrossingPoint and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.CrossingPoint;

class CrossingPointConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	CrossingPointConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeCrossingPoint((CrossingPoint) value);
	}
}
