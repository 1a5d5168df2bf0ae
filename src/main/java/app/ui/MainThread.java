/*
 * Stateless helper that hands Runnable tasks to the Android main looper and cannot be
 * instantiated.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the Android main (UI) thread. Listeners called on other threads post their view
 * updates here.
 */
public final class MainThread
{
    private MainThread()
    {
    }

    /**
     * Queues the task; it runs later on the main thread, also when posted from the main thread.
     */
    public static void post(Runnable task)
    {
        // A new Handler bound to the main looper is made on each call, so posting works from any
        // thread, including one without a looper of its own.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
