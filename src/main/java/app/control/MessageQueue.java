package app.control;

/**
 * Frames are grouped by target slot. next returns null when nothing is pending.
 */
public interface MessageQueue <M extends Frame> {

    /** Fetches the next message from the queue, usually in round robin fashion
     *  such to give all target slots equal chance of getting served.
     *
     * @return the next message, or {@code null} if none is pending
     */
    M   next();

    /**
     * Queues a frame for later retrieval by next.
     */
    void    add(M cmd);

    /** Removes any entry for a given slot from the queue.
     *
     * @param address   the id of the slot to remove
     * @return  {@code true} when the slot existed in the queue
     */
    boolean remove(int address);

    boolean isEmpty();
}
