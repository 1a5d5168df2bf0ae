package muet;

import app.io.BufferedStreamReader;
import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import extended.slx.AbstractSlxQueue;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MuetConnection extends ReadingChannel<MuetMessage> {

	/**
	 * The logger.
	 */
	private static Logger log = Logger.getLogger(AbstractSlxQueue.class.getName());

	/**
	 * The currently selected bus.
	 */
	private int currentBus = 0;

	private final int busCount;

	private final MuetMessageFactory messageFactory;

	public MuetConnection(StreamPair streams, ErrorListener errorListener, int busCount) {
		super("Müt SLX", streams, errorListener);
		this.busCount = busCount;
		BufferedStreamReader input = streams.getInput();
		messageFactory = new MuetMessageFactory(input);
	}

	/**
	 * Returns true only on a real change. Callers write a select only then.
	 */
	private synchronized boolean switchBus(int bus) {
		if (currentBus != bus) {
			currentBus = bus;
			if (log.isLoggable(Level.FINE)) log.fine("Changed to bus " + bus);
			return true;
		}
		return false;
	}

	private synchronized void writeBusSelect(int bus) throws IOException {
		OutputStream out = output;
		if (bus < 10) {
			// Buses 0 to 9 take a single byte. For example, bus 3 sends 243.
			out.write(240 + bus);
		} else {
			// Command for buses >= 10
			out.write(0xfe);
			out.write(bus);
		}
	}

	/**
	 * Read the value for the given bus and address.
	 *
	 * @param bus the bus number
	 * @param address the address
	 * @return the message with the value, or null on timeout
	 */
	public final MuetMessage read(int bus, int address) throws IOException {
		MuetMessage message = MuetMessage.ofAddress(bus, address);
		return request(message);
	}

	public final synchronized MuetMessage request(MuetMessage message) throws IOException {
		send(message);
		// The deadline is fixed once, so messages passed on in the loop do not lengthen the total
		// 2-second wait.
		long timeout = 2000 + System.currentTimeMillis();
		MuetMessage response = poll(timeout);
		// Flagged feedback messages are not the reply. They are dispatched, and polling continues.
		while (response != null && response.hasValueFlag()) {
			enqueue(response);
			response = poll(timeout);
		}
		if (response == null) {
			log.warning("Timeout on request: " + message);
		}
		return response;
	}

	/**
	 * Write a value for the given bus and address.
	 */
	public final void writeValue(int bus, int address, int value) throws IOException {
		send(MuetMessage.ofEncodedAddressValue(bus, address, value));
	}

	/**
	 * Sends the message, selecting its bus first if more than one bus is configured.
	 *
	 * @param message the message to send
	 */
	@SneakyThrows
	public final synchronized void send(MuetMessage message) {
		// With a single bus, no select is ever sent.
		if (busCount > 1) {
			// A write to address 126 is itself a bus change, so only the tracked bus is updated. A
			// read of 126 changes nothing.
			if (message.getAddress() == 126) {
				if (message.isWrite()) switchBus(message.getValue());
			} else {
				int bus = message.getBus();
				if (switchBus(bus)) {
					writeBusSelect(bus);
				}
			}
		}
		super.send(message);
	}

	@Override
	public final void flushInput() throws IOException {
		super.flushInput();
		// Resends the select for the tracked bus after flushing, so the device and the tracker
		// agree.
		writeBusSelect(readMessage());
	}

	@Override
	protected final synchronized MuetMessage next() {
		MuetMessage message = messageFactory.readMessage(currentBus);
		// The device reports a bus change at address 126, so later messages get tagged with the
		// new bus.
		if (busCount > 1 && message.getAddress() == 126) {
			switchBus(message.getValue());
		}
		return message;
	}

	/**
	 * Returns the currently selected bus.
	 */
	public final synchronized int readMessage() {
		return currentBus;
	}
}
