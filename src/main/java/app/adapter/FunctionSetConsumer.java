package app.adapter;

import accessory.FunctionSet;

class FunctionSetConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	FunctionSetConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeFunctionSet((FunctionSet) value);
	}
}
