/*
 * Static helpers that pause the current thread, returning at once for zero or negative durations.
 * An interrupt ends the pause early, logs a warning and sets the thread's interrupt flag again so
 * callers can still see it.
 */
package app.util;

import java.util.logging.Logger;

public final class Sleeper {
    private static Logger log = Logger.getLogger(Sleeper.class.getName());

    private Sleeper() {
    }

    // Splits microseconds into whole milliseconds and the remaining nanoseconds.
    public static final void sleepMicros(long micros) {
        if (micros > 0) {
            try {
                // E.g. 2500 microseconds sleeps 2 ms plus 500 * 1000 = 500000 ns, keeping the
                // nanosecond part within 0 to 999000.
                Thread.sleep(micros / 1000, ((int) (micros % 1000)) * 1000);
            } catch (InterruptedException e) {
                log.warning("Sleep interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }

    public static final void sleepMillis(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                log.warning("Sleep interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }
}
