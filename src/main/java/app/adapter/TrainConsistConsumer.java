package app.adapter;

import accessory.TrainConsist;

class TrainConsistConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	TrainConsistConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeTrainConsist((TrainConsist) value);
	}
}
