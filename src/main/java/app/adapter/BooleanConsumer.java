/*
 * Unboxes a Boolean and forwards the primitive to the ItemWriter; a null value throws
 * NullPointerException.
 */
package app.adapter;

class BooleanConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	BooleanConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeBoolean(((Boolean) value).booleanValue());
	}
}
