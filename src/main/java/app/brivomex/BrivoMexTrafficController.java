/*
 * Sends BrivoMex messages over a stream pair and pairs them with their replies while passing other
 * traffic on. The echo mode picks a binary writer and reader or, for LBSERVER, a prefixed line
 * writer with an ASCII hex reader. exchange sends a request, waits for its echo when the mode
 * echoes, then waits for a matching reply; sendAcknowledged, sendWithRetry and sendPacket build on
 * it and read the status of a LONG_ACK. Messages that arrive during a wait but do not answer it
 * are enqueued for the event thread. The public send methods synchronize on the instance, which
 * serializes exchanges except while sendWithRetry pauses in wait.
 */
package app.brivomex;

import app.control.ErrorListener;
import app.control.Handler;
import app.control.ReadingChannel;
import app.control.StreamPacketWriter;
import app.control.StreamPair;
import dcc.packet.DccPacket;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BrivoMexTrafficController extends ReadingChannel<BrivoMexMessage> {
	private static Logger log = Logger.getLogger(BrivoMexTrafficController.class.getName());
	private final Handler sender;
	private final BrivoMexReplyQueue queue2;
	/**
	 * True unless the mode is NO_ECHO; exchange then expects each sent message to come back before
	 * any reply.
	 */
	private final boolean echoes;

	public BrivoMexTrafficController(final StreamPair streams, final ErrorListener listener, final BrivoMexEchoMode mode) {
		super("Brivomex", streams, listener);
		// The default label shares the binary writer and reader with DEFAULT and NO_ECHO.
		switch (mode) {
			default:
			case DEFAULT:
			case NO_ECHO: this.sender = new StreamPacketWriter(streams.getOutput()); this.queue2 = new BinaryMessageReader(streams.getInput()); break;
			case LBSERVER: this.sender = new PrefixedLineWriter(streams.getOutput()); this.queue2 = new AsciiHexMessageReader(streams.getInput()); break;
		}
		this.echoes = mode.isEchoing();
	}

	private boolean isMatchingReply(final BrivoMexMessage request, final BrivoMexMessage reply) {
		final BrivoMexOpcode message = request.getType();
		final BrivoMexOpcode result = reply.getType();
		// Opcode compatibility comes from matches(); a reply failing it does not answer this
		// request.
		if ( message.matches(result) ) {
			if ( result == BrivoMexOpcode.LONG_ACK ) {
				// the acknowledged opcode has to be the one of the request
				return reply.getUnsignedByte(1) == (message.getCode() & 0x7F);
			}
			return true;
		}
		return false;
	}

	/**
	 * Polls in 250 ms steps and resends the request after each empty poll, until 2000 ms in total.
	 * Other messages seen meanwhile are passed on to the event thread. Returns null on timeout.
	 */
	private BrivoMexMessage waitForEcho(final BrivoMexMessage brivomexMsg) {
		final int timeout = 2000;
		final int delay = 250;
		long now = System.currentTimeMillis();
		final long latest = now + timeout;
		while (true) {
			final BrivoMexMessage reply = poll(now + delay);
			if (reply == null) {
				if (System.currentTimeMillis() < latest) {
					if ( log.isLoggable(Level.WARNING) ) log.fine("Resending message " + brivomexMsg);
					sendRaw(brivomexMsg);
					now = System.currentTimeMillis();
					continue;
				}
				log.warning("Total timeout echo of request " + brivomexMsg);
				return null;
			}
			// An echo is recognised by equals against the sent message, not by opcode alone.
			if (brivomexMsg.equals(reply)) {
				return reply;
			}
			// Events seen meanwhile are passed on to the event thread.
			enqueue(reply);
			if ( log.isLoggable(Level.FINE) && reply.getType() != BrivoMexOpcode.INPUT_REP ) {
				log.fine("Intermediate event before echo response " + reply);
			}
			// The deadline is fixed at the start, so a steady stream of other messages still ends
			// the wait after 2000 ms.
			if ((now = System.currentTimeMillis()) < latest) {
				continue;
			}
			log.warning("Total timeout (event) for echo request " + brivomexMsg);
			return null;
		}
	}

	private BrivoMexMessage waitForReply(final BrivoMexMessage request) {
		final int timeout = 2000;
		long now = System.currentTimeMillis();
		for(;;) {
			// The 2000 ms deadline restarts after every non-matching message, so unrelated traffic
			// keeps extending the wait; a null from poll ends it.
			final BrivoMexMessage reply = poll(now + timeout);
			if (reply == null || isMatchingReply(request, reply)) {
                return reply;
            }
			if ( ! reply.isBusy() ) { // busy replies are dropped, all others are passed on
				enqueue(reply); // to the event thread
			}
			now = System.currentTimeMillis();
		}
	}

	@Override
	protected final boolean isReady(final BrivoMexMessage message) {
		// Long acknowledgements are kept out of the ready messages on top of the inherited check.
		return super.isReady(message) && ! message.isLongAck();
	}

	public final synchronized int sendWithRetry(final BrivoMexMessage packet, final int timeout) {
		// For a request without a reply opcode exchange returns null, and the acknowledgement is
		// polled for separately.
		BrivoMexMessage reply = exchange(packet);
		long now = System.currentTimeMillis();
		if ( ! packet.hasReply() ) reply = poll(now + timeout);
		for(int n = 0;;) {
			if ( reply == null ) return 1; // status timeout
			if ( reply.isLongAck() ) {
				final int status = reply.getAckValue(packet.getType());
				// Status 0 is retried after a 250 ms pause up to three times, so at most four
				// sends; if the fourth still gives 0, 0 is returned.
				if ( status == 0 ) {
					if ( n == 3 ) {
						if ( log.isLoggable(Level.WARNING) ) log.warning("Request failed after " + n + " retries: " + reply);
						return 0;
					} else {
						if ( log.isLoggable(Level.FINE) ) log.fine("Request failed, wait and try again: " + packet);
						try {
							// wait releases this object's lock during the pause, so other
							// synchronized sends can run in between.
							wait(250);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}
						reply = exchange(packet);
						++n;
						now = System.currentTimeMillis();
						if ( ! packet.hasReply() ) reply = poll(now + timeout);
						continue;
					}
				}
				return status; // either positive or a normal negative failure
			} else {
				enqueue(reply); // to the event thread
				if ( log.isLoggable(Level.FINE) ) log.fine("Intermediate event before acknowledgement " + reply);
			}
			// now is not updated here, so polling after an event keeps the same deadline as before
			// it.
			reply = poll(now + timeout);
		}
	}

	public final synchronized boolean sendPacket(final DccPacket packet) {
		final int status = sendAcknowledged(BrivoMexMessage.createImmediatePacket(packet));
		// Positive statuses succeed, 127 being the one not logged; 0 and negative statuses,
		// including -1 when no acknowledgement came, give false.
		if (status > 0) {
			if (status != 127 && log.isLoggable(Level.CONFIG)) log.config("DCC immediate Limited master " + status);
			return true;
		}
		if ( status == 0 ) {
			log.config("DCC immediate Busy");
		} else {
			log.config("DCC immediate not supported");
		}
		return false;
	}

	public final synchronized BrivoMexMessage exchange(final BrivoMexMessage request) {
		sendRaw(request);
		BrivoMexMessage result = null;
		if ( echoes ) {
			// wait for the echo of the request first
			if (waitForEcho(request) == null) {
				return null;
			} else {
				// When the reader reports nothing available after the echo, the exchange gives up
				// with null, even for a request that expects no reply.
				if (!queue2.isAvailable()) {
					log.warning("No result for " + request);
					return null;
				}
			}
		}
		if ( request.hasReply() ) {
			result = waitForReply(request);
		}
		// Null both on failure and for requests without a reply opcode.
		return result;
	}

	public final synchronized int sendAcknowledged(final BrivoMexMessage request) {
		final BrivoMexMessage reply = exchange(request);
		// -1 covers no reply and a reply that is not a LONG_ACK; getAckValue also gives -1 for an
		// acknowledgement of another opcode.
		if ( reply == null || ! reply.isLongAck() ) {
			if ( log.isLoggable(Level.WARNING) ) log.warning("No acknowledgement:" + request);
			return -1;
		} else {
			return reply.getAckValue(request.getType());
		}
	}

	protected synchronized void sendRaw(BrivoMexMessage message) {
		this.sender.handle(message);
	}

	@Override
	protected final synchronized BrivoMexMessage next() {
		// Reads from the reader chosen by the echo mode in the constructor.
		return this.queue2.get();
	}
}
