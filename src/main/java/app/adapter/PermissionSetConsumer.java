package app.adapter;

import app.railway.control.PermissionSet;

class PermissionSetConsumer
implements Sink.ValueWriter {

	final Sink dispatcher;

	PermissionSetConsumer(Sink value) {
		dispatcher = value;
	}

	@Override
	public void accept(Object value) {
		dispatcher.writePermissionSet((PermissionSet) value);
	}
}
