package app.drawing;

/**
 * Executes submitted runnables.
 */
public interface TaskExecutor {

    /**
     * The interface fixes neither the thread nor the time at which it runs.
     */
    void execute(Runnable runnable);

}
