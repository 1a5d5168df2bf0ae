/*
 * Casts each written value to SignalChain and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.SignalChain;

class SignalChainConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	SignalChainConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeSignalChain((SignalChain) value);
	}
}
