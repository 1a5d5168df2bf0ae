/*
 * Casts each written value to PermissionSet and forwards it to the shared ItemWriter; other types
 * throw ClassCastException.
 */
package app.adapter;

import app.railway.control.PermissionSet;

class PermissionSetConsumer
implements ItemWriter.ValueWriter {

	final ItemWriter dispatcher;

	PermissionSetConsumer(ItemWriter value) {
		dispatcher = value;
	}

	@Override
	public void write(Object value) {
		dispatcher.writePermissionSet((PermissionSet) value);
	}
}
