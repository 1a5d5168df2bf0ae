package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.EventChannel;
import app.control.Scheduler;
import app.control.StreamPair;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transmission - reception thread of data to and from a unit.
 */
public abstract class Transmitter extends EventChannel<Message>
{
	private static Logger logger = Logger.getLogger(Transmitter.class.getName());
	private static final int[] emptyRequest = new int[0];

	private boolean toggle;          ///< Alternating bit, flipped after every request
	private boolean hold;            ///< The hold status of the feedback modules
	private boolean fault;           ///< The fault status of the feedback modules
	private boolean requested;       ///< Sent as the fault flag of each request
	private final MessageReader parser;        ///< Reads the messages from the input
	private final BlockingQueue<int[]> queue;    ///< Hands requests over to the transmission timer.
	private final Scheduler timer;           ///< Runs the transmissions at the set interval
	private final int interval;				///< Interval between transmissions, at most 100.

	/**
	 * Constructor.
	 * @param port the port to communicate with
	 * @param source receiver of errors
	 * @param interval interval between transmissions
	 */
	public Transmitter(final StreamPair port, final ErrorListener source, final int interval)
	{
		super("Dinamo", port, source);
		this.parser = new MessageReader(port.getInput());
		// A put waits until the timer thread takes the request, which only happens in transmitNext
		// while there is no hold.
		this.queue = new SynchronousQueue<int[]>();
		this.timer = new Scheduler("Transmission timer", 8);
		// Intervals above 100 are capped at 100.
		this.interval = Math.min(interval, 100);
	}

	/**
	 * Perform write-read cycle.
	 */
	private synchronized Message exchange(int... values) throws IOException
	{
		// Retries reuse the same message and the same alternating bit. The bit is flipped
		// afterwards, whether or not a response arrived.
		boolean query = toggle;
		Message message = Message.build(query, requested, false, values);
		transmit(message);
		long start = System.currentTimeMillis();
		// Each attempt waits up to 200 ms, and retries stop 2000 ms after the first send.
		Message response = poll(start + 200);
		// Retry until a response arrives, the channel is closed or the time runs out
		while (response == null && !isClosed())
		{
			long now = System.currentTimeMillis();
			if (now > 2000 + start)
				break;
			transmit(message);
			response = poll(now + 200);
		}
		toggle = !toggle;
		// Hold and fault are read only from short-form responses, because in the long form those
		// header bits carry the length.
		if (response != null && response.isLongForm() == false)
		{
			boolean newHoldValue = response.isHold();
			if (hold != newHoldValue)
			{
				hold = newHoldValue;
				if (logger.isLoggable(Level.CONFIG) == true)
				{
					logger.config("Hold=" + newHoldValue);
				}
			}
			newHoldValue = response.isFault();
			if (fault != newHoldValue)
			{
				fault = newHoldValue;
				if (logger.isLoggable(Level.CONFIG) == true)
				{
					logger.config("Fault=" + newHoldValue);
				}
			}
		}
		return response;
	}

	/**
	 * Write a message and log it when it carries data.
	 * @param message the message to be transmitted.
	 */
	private synchronized void transmit(final Message message)
	{
		send(message);
		if (logger.isLoggable(Level.FINEST) == true)
		{
			if (message.payloadLength() > 0)
			{
				logger.finest("Request: " + message);
			}
		}
	}

	/**
	 * Enqueue a message for transmission
	 * @param message message
	 */
	public void enqueue(int... message)
	{
		try
		{
			queue.put(message);
		}
		catch (InterruptedException e)
		{
			// The request is dropped and the interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected boolean isReady(Message message)
	{
		// Responses without data elements count as invalid.
		return message != null && message.payloadLength() > 0;
	}

	@Override
	public void closeOnce()
	{
		timer.shutdown(interval);
		super.closeOnce();
	}

	@Override
	public void flushInput() throws IOException
	{
		super.flushInput();
		// Transmissions are started only once the input has been flushed.
		timer.schedule(interval, new TransmitTask(this));
	}

	@Override
	protected Message next()
	{
		return parser.get();
	}

	void transmitNext()
	{
		if (!isClosed())
		{
			// While held, queued requests are left waiting; an empty request is still exchanged
			// every time.
			int[] message = isHeld() ? null : queue.poll();
			if (message == null)
			{
				message = emptyRequest;
			}
			try
			{
				enqueue(exchange(message));
			}
			catch (IOException ix)
			{
				logger.warning("Could not write null message: " + ix);
				onError(ix);
			}
		}
	}

	/**
	 * Request status of all modules
	 */
	public void requestStatus()
	{
		synchronized (this)
		{
			// Cleared before the status request is queued; markPending sets it again for later
			// requests.
			requested = false;
		}
		enqueue(1, 0);
	}

	/**
	 * Is there a hold on this commandstation?
	 * @return true if hold
	 */
	public synchronized boolean isHeld()
	{
		return this.hold;
	}

	/**
	 * Set the flag that is sent with the following requests.
	 */
	public synchronized void markPending()
	{
		requested = true;
	}
}
