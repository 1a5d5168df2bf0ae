/*
 * Runs a Runnable and logs any RuntimeException at warning level under the tag SafeRunner. Errors
 * are not caught and still propagate.
 */
package nl.gallafen.train.android.service;

import android.util.Log;

/**
 * Runs a task whose runtime exception is expected at times (such as unbinding a connection that is
 * not bound): the exception is logged and dropped.
 */
final class SafeRunner {
    private SafeRunner() {
    }

    static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            Log.w("SafeRunner", exception);
        }
    }
}
