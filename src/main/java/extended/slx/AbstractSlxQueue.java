package extended.slx;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import lombok.SneakyThrows;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a queue of Extended Selectrix commands.
 * 
 */
public abstract class AbstractSlxQueue extends ReadingChannel<SlxMessage> {

    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(AbstractSlxQueue.class.getName());

    /**
     * The timeout on reading from the socket.
     */
    private static final long SOCKET_TIMEOUT = 2000;

    /**
     * The current bus.
     */
	private int currentBus = -1;
	
	/**
	 * The bus count.
	 */
	private final int level;

    /**
     * The mask for the bus number.
     */
    private final int busMask;

    /**
     * The message reader.
     */
    private final SlxMessageReader reader;

    /**
     * Creates a queue.
     * 
     * @param ios the I/O streams
     * @param errorListener the error listener
     * @param level the protocol level
     */
    public AbstractSlxQueue(final StreamPair ios, final ErrorListener errorListener, final int level) {
        super("Extended SLX", ios, errorListener);

        this.level = level;

        // One mask bit for up to two buses and two bits for more. The reader likewise takes 2-byte
        // frames up to two buses and 3-byte frames above.
        busMask = level > 2 ? 3 : 1;
        reader = new SlxMessageReader(ios.getInput(), level <= 2 ? 2 : 3);
    }

    /**
     * Changes the bus.
     * 
     * @param bus the bus
     * @return {@code true} if the bus changed
     */
    private synchronized boolean selectBus(final int bus) {
        boolean result;
        // Reports a change only, so the 0xfe selection prefix is written once per switch.
        // currentBus starts at -1, so the first selection always counts as a change.
        if (currentBus != bus) {
            currentBus = bus;
            result = true;

            if (logger.isLoggable(Level.FINE))
                logger.fine("Changed to bus " + bus);

        } else
            result = false;

        return result;
    }

    /**
     * Returns whether the specified event is an intermediate event.
     * <p>
     * It is not an intermediate event if
     * <ol>
     * <li>it is {@code null};</li>
     * <li>it matches the request.</li>
     * </ol>
     * 
     * @param request the request
     * @param message the message
     * @return {@code true} if the message is an interim event
     */
    private boolean isOtherEvent(final SlxMessage request, final SlxMessage message) {
        if (message == null)
            return false;

        return !request.matches(message);
    }

    /**
     * Returns the bus number for the specified event.
     *
     * @param message the event
     * @return the bus number
     */
    private int busFor(final SlxMessage message) {
        // A value of 0x53 gives bus 3 with mask 3 and bus 1 with mask 1.
        return message.getValue() & busMask;
    }

    /**
     * Sends a read request and waits for the reply.
     *
     * @param bus the bus
     * @param register the register
     * @return the response
     */
    public final synchronized SlxMessage read(final int bus, final int register) {
        final SlxMessage request = SlxMessage.newRequest(bus, register);
        return sendAndWait(request);
    }

    /**
     * Writes a control byte.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the new value
     * @return the new value
     */
    public final SlxMessage write(final int bus, final int register, final int value) {
        final SlxMessage message = SlxMessage.newWrite(bus, register, value);
        return sendAndWait(message);
    }

    /**
     * Sends a message.
     * 
     * @param request the request
     * @return the reply, or {@code null}
     */
    protected final synchronized SlxMessage sendAndWait(final SlxMessage request) {
        sendPacket(request);

        final long start = System.currentTimeMillis();
        // One deadline covers the whole exchange, so interim events do not extend the 2000 ms
        // wait.
        final long end = start + SOCKET_TIMEOUT;

        SlxMessage message = poll(end);
        // Messages for another bus or address are dispatched and waiting continues. A null from
        // poll ends the loop as a timeout.
        while (isOtherEvent(request, message)) {
            // Read interim event
            enqueue(message);

            // 126 is 0x7e, and frames for that register are left out of this log.
            if (logger.isLoggable(Level.FINE) && message.getAddress() != 126)
                logger.fine("Intermediate event: " + message);

            message = poll(end);

        }

        if (message == null) {
            logger.warning("Timeout on request: " + request);
            return null;

        } else
            return message;
    }

    /**
     * Sends a write message without waiting for a reply.
     *
     * @param bus the bus
     * @param register the register
     * @param value the value to write
     */
    public final void writeOnly(final int bus, final int register, final int value) {
        sendPacket(SlxMessage.newWrite(bus, register, value));
    }

    /**
     * Sends a message.
     *
     * @param message the message to send
     */
    @SneakyThrows
    protected final synchronized void sendPacket(final SlxMessage message) {
        // With a level of 1, no bus selection is ever sent or tracked.
        if (level > 1) {
            // Writes to register 0x7e change the bus through their value, so only the tracked bus
            // is updated and no prefix is sent.
            if (message.getAddress() == 0x7e) {
                // Update the bus
                if (message.isWrite())
                    selectBus(busFor(message));

            } else {
                // Select the correct bus
                final int bus = message.getBus();
                if (selectBus(bus)) {
                    // Change the bus
                    output.write(0xfe);
                    // The bus number is masked to the width this level allows before it is sent.
                    output.write(bus & busMask);
                }
            }
        }

        send(message);
    }

    @Override
    protected final synchronized SlxMessage next() {
        final SlxMessage result = reader.get();
        // Incoming 0x7e frames keep the tracked bus in step with the device.
        if (level > 1 && result.getAddress() == 0x7e) {
            // Update the bus
            selectBus(busFor(result));
        }
        return result;
    }
}
