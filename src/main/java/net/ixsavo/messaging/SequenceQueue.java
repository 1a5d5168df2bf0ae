package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;
import app.util.DequeList;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A realtime queue that buffers out-of-sequence messages before delivering them.
 *
 * @param <M> the BinaryMessage
 */
public final class SequenceQueue<M extends BinaryMessage> {

    private static final Logger logger = Logger.getLogger(SequenceQueue.class.getName());

    /**
     * Holds frames with consecutive sequence numbers (mod modulus), the first one being head.
     */
    private final DequeList<Sequence<M>> pending; // the pending packets
    private final MessageSink<M> sink; // receives the delivered messages
    private final int modulus; // modulus of sequence numbers
    private final int capacity;     // the total capacity of the queue

    /**
     * -1 after reset() means frames are ignored.
     */
    private int head;               // the sequence number of the head of the queue
    private int expected;           // the expected frame number

    public SequenceQueue(int modulus, int capacity, MessageSink<M> sink) {
        this.sink = sink;
        this.modulus = modulus;
        this.capacity = capacity;
        this.pending = DequeList.withCapacity(capacity);
    }

    private void deliver(List<M> messages) {
        for (M m : messages)
            sink.accept(m);
    }

    /**
     * i1 is newer when it lies less than half the modulus ahead of i2. With modulus 256:
     * isNewer(2, 250) gives diff 8, true; isNewer(250, 2) gives diff 248, false.
     */
    private boolean isNewer(int i1, int i2) {
        // modular difference, kept non-negative across the wrap-around
        int diff = ((i1 - i2) % modulus + modulus) % modulus;
        return (diff > 0) && (diff < (modulus >> 1));
    }

    /**
     * Check if de queue is full, then flush everything.
     */
    private void flushIfFull() {
        // Once capacity frames are waiting, everything is delivered and the missing frames are
        // given up.
        if (pending.size() >= capacity)
            flushAll();
    }

    /**
     * Flush all pending data sequences.
     */
    private void flushAll() {
        for (Sequence<M> seq : pending) {
            deliver(seq.getMessages());
        }
        // recompute the expected frame number
        expected = (head + pending.size()) % modulus;
        pending.clear();
    }

    /**
     * Reset the queue. Frames are ignored until initialize() is called.
     */
    public synchronized void reset() {
        pending.clear();
        head = -1;
    }

    /**
     * Initialize the queue with an expected sequence number.
     */
    public synchronized void initialize(int seq) {
        expected = seq;
        head = 0;
        pending.clear();
    }

    /**
     * Accept an incoming frame.
     * 
     * @param number    the sequence number of the frame
     * @param messages  the messages of the frame
     */
    public synchronized void push(int number, List<M> messages) {
        
        if (head < 0) {
            return; // initialize the queue first
        }
        
        // check if we are in sequence
        if (number == expected) {
            ++expected; // update for next frame
            expected %= modulus; // match modulus
            // we are in sequence, pass the frame on
            deliver(messages);
            // check if we can flush items from the queue
            if (pending.size() > 0 && expected == head) {
                flushAll(); // deliver everything
            }
            return;
            
        } 
        if (isNewer(number, expected)) {
            if (pending.size() == 0) {
                head = number;
                pending.add(Sequence.of(number, messages));
                return;
            }
            
            // if the new element is before the head of the queue, flush out the data until expected
            if (isNewer(head, number)) {
                // If it is not directly before head, it is delivered now and the frames between
                // the old expected and it are skipped.
                int limit = (number + 1) % modulus;
                if (limit != head) {
                    // deliver this frame directly
                    deliver(messages);
                    expected = limit;
                    return;
                }
                // the frame directly precedes the head
                pending.addFirst(Sequence.of(number, messages)); // add before head
                head = number; // new head
                flushIfFull(); // flush if we can
                return;
                
            } 
            // Number right after the last pending frame. For example, head 5 with 3 pending gives
            // 8.
            int tail = (head + pending.size()) % modulus;
            // a reordered datagram?
            if (number == tail) {
                pending.add(Sequence.of(number, messages)); // append to tail
                flushIfFull();
                return;
            }
            // if the new frame is after the tail of the queue
            // we flush the queue and add the new frame at the tail
            if (isNewer(number, tail)) {
                flushAll();
                head = number; // reset
                pending.add(Sequence.of(number, messages));
                return;
            }
            // The number lies between head and tail, so it is already buffered.
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Datagramn already in queue: " + number);
            }
        } else {
            // Older than expected, a duplicate of it, or at least half the modulus ahead.
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Old datagram discarded: " + number);
            }
        }
    }
}
