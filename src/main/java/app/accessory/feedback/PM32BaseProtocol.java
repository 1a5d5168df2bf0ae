/*
 * Polls up to eight PM32 modules, one PM32CommandFactory per slot, reading replies with
 * PM32Reader. OM32 requests skip the module queues and are written straight to the output stream,
 * once as a request and once more as a response copy when sendTwice is set. Subclasses decide what
 * happens with received messages.
 */
package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.ModuleTransmitter;
import app.control.StreamPair;
import lombok.SneakyThrows;

/**
 * Protocol for the PM32 modules, also sends OM32 requests.
 */
public abstract class PM32BaseProtocol extends ModuleTransmitter<PM32Message, PM32Request, PM32CommandFactory> implements ProtocolSender {

	private final boolean sendTwice;

	public PM32BaseProtocol(StreamPair streams, ErrorListener listener, int interval, boolean sendTwice) {
		super("PM32", streams, listener, new PM32Reader(streams.getInput()), new PM32CommandFactory[8], interval);
		this.sendTwice = sendTwice;
	}

	/**
	 * Rethrows IOException unchecked; flushing each frame sends it at once instead of leaving it
	 * buffered.
	 */
	@SneakyThrows
	private synchronized void write(OM32Message message) {
		message.writeTo(output);
		output.flush();
	}

	@Override
	protected final PM32CommandFactory createModule(int module, boolean accept) {
		return new PM32CommandFactory(module, accept);
	}

	/**
	 * Holds the same lock as write for both copies, so no other write can fall between them.
	 */
	@Override
	public synchronized void send(OM32Request request) {
		write(OM32Message.fromCommand(request, false));
		if(sendTwice)
			write(OM32Message.fromCommand(request, true));
	}

	@Override
	protected final PM32Message createRequest(int module, boolean flag) {
		// Poll message for a module, with the flag setting the positive bit.
		return PM32Message.create(flag, false, module, PM32Opcode.POLL);
	}
}
