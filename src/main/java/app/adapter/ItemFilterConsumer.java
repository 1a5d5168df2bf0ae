package app.adapter;

import app.railway.control.ItemFilter;

class ItemFilterConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	ItemFilterConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeItemFilter((ItemFilter) value);
	}
}
