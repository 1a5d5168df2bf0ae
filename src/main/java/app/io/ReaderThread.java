package app.io;

/**
 * The thread of a {@link BufferedStreamReader} which runs its reading loop.
 */
class ReaderThread extends Thread {

    final BufferedStreamReader owner;
    // Size of each read chunk passed to the reading loop.
    final int priority;

    ReaderThread(final BufferedStreamReader owner, final String name, final int priority) {
        super(name);
        this.owner = owner;
        this.priority = priority;
    }

    @Override
    public void run() {
        // The preparation ran in start(). If it failed, the reader is closed and the loop exits
        // at once.
        owner.runLoop(priority);
    }

}
