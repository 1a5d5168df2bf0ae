package app.railway.control;

import app.thread.NamedThreadFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches listener notifications on a small shared thread pool.
 */
public final class EventDispatcher {

  /**
   * With an unbounded queue the pool never grows past its single core thread, so tasks run one at
   * a time in submission order. The 20 second keep-alive applies only to threads above the core.
   */
  private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(1, 4,
      20L, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>(),
      NamedThreadFactory.numbered("EventExecutor"));

  /**
   * Shutdown the event executor.
   */
  public static void shutdown() {
    // Tasks already queued still run; later submissions are dropped by the isShutdown checks
    // below.
    EXECUTOR.shutdown();
  }

  /**
   * Queue the notifier on the executor unless it is skipped or the executor
   * is shut down.
   *
   * @param <L>      listener type
   * @param notifier the notifier
   */
  public static <L> void execute(ListenerNotifier<L> notifier) {
    // A notifier whose getRoutes returns true is skipped entirely.
    if (!notifier.getRoutes() && !EXECUTOR.isShutdown()) {
      EXECUTOR.execute(notifier);
    }
  }

  /**
   * Execute an external task.
   *
   * @param runnable to execute on thread pool
   */
  public static void execute(Runnable runnable) {
    if (!EXECUTOR.isShutdown()) {
      EXECUTOR.execute(runnable);
    }
  }

  /**
   * Run a notification task right away on the calling thread.
   *
   * @param <L>      listener type
   * @param notifier the notifier
   */
  public static <L> void runDirect(ListenerNotifier<L> notifier) {
    if (!notifier.getRoutes()) {
      notifier.run();
    }
  }

}
