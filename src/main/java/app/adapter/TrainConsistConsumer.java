/*
 * Casts each written value to TrainConsist and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import accessory.TrainConsist;

class TrainConsistConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	TrainConsistConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeTrainConsist((TrainConsist) value);
	}
}
