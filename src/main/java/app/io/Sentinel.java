package app.io;

/**
 * Marks a reader that watches its source from a thread of its own.
 */
public interface Sentinel {
}
