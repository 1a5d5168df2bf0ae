package app.adapter;

import app.railway.control.SignalChain;

class SignalChainConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	SignalChainConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeSignalChain((SignalChain) value);
	}
}
