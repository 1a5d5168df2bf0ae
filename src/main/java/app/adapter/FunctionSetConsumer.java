/*
 * Casts each written value to FunctionSet and forwards it to the shared ItemWriter's set writer.
 */
package app.adapter;

import accessory.FunctionSet;

class FunctionSetConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	FunctionSetConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeFunctionSet((FunctionSet) value);
	}
}
