package app.adapter;

class BooleanConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	BooleanConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeBoolean(((Boolean) value).booleanValue());
	}
}
