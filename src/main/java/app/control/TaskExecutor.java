package app.control;

import app.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A {@code TaskExecutor} executes {@link Runnable}s in the context
 * of a single threaded {@link ExecutorService}.
 */
public final class TaskExecutor {

    //-- Logging ----------------------------------------

    private static Logger logger = Logger.getLogger(TaskExecutor.class.getName());

    //-- Fields -----------------------------------------

    /** A symbolic name for logging purposes. */
    private final String name;

    /** The {@link ExecutorService} used to process tasks. */
    private final ExecutorService executor;

    //-- Construction -----------------------------------

    /**
     * Constructs the {@code TaskExecutor} with a symbolic name for logging purposes.
     *
     * @param name the name used for logging and the executor thread
     */
    public TaskExecutor(String name) {
        this.name = name;
        // One thread, so tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor(NamedThreadFactory.plain(name));
    }

    /**
     * Terminates the {@link ExecutorService} of this {@code TaskExecutor}.
     * If the {@link ExecutorService#awaitTermination(long, TimeUnit)} times out,
     * the executor is stopped by {@link ExecutorService#shutdownNow()}.
     */
    public void stop() {
        // Once shut down, further stop calls do nothing.
        if (!executor.isShutdown()) try {
            executor.shutdown();
            // Queued tasks get 500 ms to finish. After that shutdownNow interrupts the running
            // task and drops the queued ones.
            if (!executor.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.warning(name + " termination interrupted");
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        } finally {
            logger.fine(name + " stopped");
        }
    }

    /**
     * Submits a {@link Runnable} to the {@link #executor}.
     *
     * @param runnable the next operation to be carried out by the executor
     */
    public void submit(Runnable runnable) {
        // The Future is discarded, so an exception thrown by the task goes unreported. After stop,
        // submit throws RejectedExecutionException.
        executor.submit(runnable);
    }
}
