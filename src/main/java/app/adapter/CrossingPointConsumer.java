package app.adapter;

import app.railway.control.CrossingPoint;

class CrossingPointConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	CrossingPointConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeCrossingPoint((CrossingPoint) value);
	}
}
