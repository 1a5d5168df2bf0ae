/*
 * Casts each written value to BlockSideInfo and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.BlockSideInfo;

class BlockSideInfoConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	BlockSideInfoConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writeBlockSideInfo((BlockSideInfo) value);
	}
}
