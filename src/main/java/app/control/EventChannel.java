package app.control;

import app.message.bytes.BinaryMessage;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * The {@code EventChannel} is a {@link CommandWriter} which in addition
 * has a {@link Thread} running for processing events from an input queue.
 * The thread is not started automatically on instantiation. This is done
 * by a call to {@link #flushInput()}.
 * <p>
 * This queue is fed by calls to {@link #enqueue(BinaryMessage)}. Each queued
 * message is passed to {@link #handleMessage(BinaryMessage)} on the event thread.
 *
 * @param <M> the message type
 */
public abstract class EventChannel <M extends BinaryMessage> extends CommandWriter<M> {

    //-- Logging ----------------------------------------

    private static Logger logger10 = Logger.getLogger(EventChannel.class.getName());

    //-- Fields -----------------------------------------

    /** The input queue consists of {@link BinaryMessage} instances to be handled
     *  by the event thread. These are typed {@code M} rather than simply
     *  {@code BinaryMessage}, because this enables {@link #enqueue(BinaryMessage)} to
     *  check them against the type-dependent {@link #isReady(BinaryMessage)}.
     */
    private final BlockingQueue<M>  queue = new LinkedBlockingQueue<M>();
    private final Thread            eventThread;

    //-- Construction -----------------------------------

    /**
     * Constructs the {@link EventChannel}. At construction time, the streams
     * as well as a name and an {@link ErrorListener} must be provided.
     *
     * @param name the name used in logging and other informative messages
     * @param streams   the associated input and output streams
     * @param listener  the callback interface to report errornous conditions to
     */
    public EventChannel(String name, StreamPair streams, ErrorListener listener) {
        super(name, streams, listener);

        // Daemon, so a still-blocked event thread never keeps the JVM alive. Priority is
        // NORM_PRIORITY + 3, i.e. 8.
        eventThread = new EventThread(this, name + " event thread");
        eventThread.setPriority(Thread.NORM_PRIORITY + 3);
        eventThread.setDaemon(true);
    }

    //-- Threading --------------------------------------

    /**
     * Closes the output stream and interrupts the thread processing input events.
     */
    @Override
    public void closeOnce() {
        super.closeOnce();
        // The interrupt wakes the thread out of queue.take, so processEvents leaves its loop after
        // a close.
        eventThread.interrupt();
    }

    /**
     * Enqueues a message for processing in the thread.
     * This method is called from other threads to transfer messages into the event thread.
     * <p>
     * The message is discarded if it is rejected by the {@link #isReady(BinaryMessage)} filter.
     *
     * @param it    the message to enqueue
     */
    // Parameter is of type M rather than BinaryMessage base type, so as to allow
    // for the isReady method to accept it.
    protected void enqueue(M it) {
        // Messages that isReady rejects are dropped silently.
        if (isReady(it)) {
            try {
                queue.put(it);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the message is lost.
                Thread.currentThread().interrupt();
            }
        }
    }
    @Override
    public void flushInput() throws IOException {
        super.flushInput();
        // The event thread starts only here. A second call makes Thread.start throw
        // IllegalThreadStateException.
        eventThread.start();
    }

    /**
     * The body of the event thread. Loops to fetch messages from the input {@link #queue} and pass
     * them to the {@link EventChannel#handleMessage(BinaryMessage)} abstract method.
     */
    void processEvents() {
        // A Throwable from handle is logged and the loop goes on. Only a close or an interrupt
        // ends it.
        while (!isClosed()) try {
            // Takes the next message from the queue and handles it
            handleMessage(queue.take());

        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the flag, so it is set again before leaving.
            eventThread.interrupt();
            break;

        } catch (Throwable e) {
            logger10.severe("Runtime exception: " + e);
            e.printStackTrace();
        }
        logger10.fine("Event thread terminates");
    }
}
