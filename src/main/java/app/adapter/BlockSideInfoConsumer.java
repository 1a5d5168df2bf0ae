package app.adapter;

import app.railway.control.BlockSideInfo;

class BlockSideInfoConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	BlockSideInfoConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writeBlockSideInfo((BlockSideInfo) value);
	}
}
