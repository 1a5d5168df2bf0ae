package app.adapter;

import app.railway.control.LaneSideInfo;

class LaneSideInfoConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	LaneSideInfoConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeLaneSideInfo((LaneSideInfo) value);
	}
}
