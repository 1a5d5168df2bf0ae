/*
 * Turns queued requests for one module into PM32 messages. When nothing is queued, one of two
 * prebuilt poll messages is sent instead, chosen by the last flag.
 */
package app.accessory.feedback;

import app.control.ProcessingQueue;

/**
 * Creates the messages for one PM32 module.
 */
public final class PM32CommandFactory extends ProcessingQueue<PM32Message, PM32Request> {

	/**
	 * Built once because polls repeat on every idle cycle.
	 */
	private final PM32Message pollPlain;
	private final PM32Message pollFlagged;

	public PM32CommandFactory(int module, boolean accepted) {
		super(module, accepted);
		pollPlain = PM32Message.create(false, false, module, PM32Opcode.POLL);
		pollFlagged = PM32Message.create(true, false, module, PM32Opcode.POLL);
	}

	@Override
	protected PM32Message process(boolean last, PM32Request request) {
		// Example: a SWITCH_RED request with values 5 and 12 on module 2 becomes a message with
		// opcode 3, count 2 and those two values.
		return request == null ? (last ? pollFlagged : pollPlain) : PM32Message.create(last, false, getId(), request.getOpcode(),
				request.getValues());
	}
}
