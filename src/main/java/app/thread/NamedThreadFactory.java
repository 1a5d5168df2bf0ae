/*
 * Creates non-daemon threads with a name and a priority for use by executors. Numbered factories
 * name their threads prefix-1, prefix-2 and so on from one shared atomic counter. Plain factories
 * give every thread the same name. The static factories are the only way to create one, and they
 * default to priority 7.
 */
package app.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
  /**
   * Creates a factory for non-daemon threads that appends a number to the prefix and sets the given priority.
   *
   * @param namePrefix Prefix of the thread names.
   * @param priority   The thread priority.
   * @return The new factory instance.
   */
  public static NamedThreadFactory numbered(String namePrefix, int priority) {
    return new NamedThreadFactory(namePrefix, true, false, priority);
  }

  /**
   * Same as {@link #numbered(String, int)} with the priority set to 7.
   *
   * @param namePrefix The common prefix.
   * @return The new instance.
   */
  public static NamedThreadFactory numbered(String namePrefix) {
    return numbered(namePrefix, 7);
  }

  /**
   * Same as {@link #plain(String, int)} with the priority set to 7.
   *
   * @param name The exact name.
   * @return The new instance.
   */
  public static NamedThreadFactory plain(String name) {
    return plain(name, 7);
  }

  /**
   * Creates a plain thread factory for non-daemon threads with a fixed name and no numbers appended.
   *
   * @param name     The exact name.
   * @param priority The thread priority.
   * @return The new instance.
   */
  public static NamedThreadFactory plain(String name, int priority) {
    return new NamedThreadFactory(name, false, false, priority);
  }

  private NamedThreadFactory(String namePrefix, boolean numbered, boolean daemon, Integer priority) {
    this.namePrefix = namePrefix;
    this.daemon = daemon;
    this.priority = priority;
    // A null counter marks plain mode. The atomic counter lets several threads call newThread at
    // once without getting duplicate numbers.
    this.counter = numbered ? new AtomicInteger(1) : null;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    String name = namePrefix;
    if (counter != null) {
      name += '-' + String.valueOf(counter.getAndIncrement());
    }

    Thread t = new Thread(runnable, name);
    // A new thread inherits daemon status from the thread that creates it, so it is set back to
    // the configured value here.
    if (t.isDaemon() != daemon) t.setDaemon(daemon);
    // Thread.setPriority throws IllegalArgumentException for values outside 1 to 10, so a bad
    // priority fails here on first use, not when the factory is built.
    if (priority != null) t.setPriority(priority);
    return t;
  }

  @Override
  public String toString() {
    return "ThreadFactory: " + namePrefix + ", daemon=" + daemon + ", priority=" + priority;
  }

  private final AtomicInteger counter;
  private final String namePrefix;
  private final boolean daemon;
  private final Integer priority;
}
