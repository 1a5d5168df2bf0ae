/*
 * Runnable that re-reads one accessory module through the session when run, so a paired-output
 * report is checked after a delay; an IOException from that query goes to the session's own error
 * handling.
 */
package app.feedback;

import train.net.protocol.DecoderProtocol;

import java.io.IOException;

/**
 * Helper type for delayed output handling.
 *
 */
class DelayedOutputTask implements Runnable {

	///// Fields

	final Mx1Session session;
	final int address;
	final DecoderProtocol protocol;


	///// Constructor

	DelayedOutputTask(final Mx1Session session, final int address, final DecoderProtocol protocol) {
		this.session = session;
		this.address = address;
		this.protocol = protocol;
	}


	///// Running

	@Override
	public void run() {
		try {
			this.session.viewAccessory(address, protocol);
		} catch (final IOException ioex) {
			this.session.handleIOException(ioex);
		}
	}

}
