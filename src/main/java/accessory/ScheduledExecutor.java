/*
 * Adapts a ScheduledThreadPoolExecutor to the Scheduler interface, with every delay and period in
 * milliseconds. The factory methods choose a single thread or a pool and name the threads through
 * NamedThreadFactory at a given priority. Each scheduling call wraps the returned ScheduledFuture
 * in a handle whose cancel passes straight through.
 */
package accessory;

import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScheduledExecutor implements Scheduler {

    private final ScheduledExecutorService executor;

    private ScheduledExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public static ScheduledExecutor create(String name) {
        // A single-thread scheduler at thread priority 7.
        return createSingle(name, 7);
    }

    public static ScheduledExecutor createSingle(String name, int priority) {
        // With one core thread, the scheduled jobs run one at a time.
        return new ScheduledExecutor(new ScheduledThreadPoolExecutor(1,
                NamedThreadFactory.plain(name, priority)));
    }

    public static ScheduledExecutor createPool(String name, int corePoolSize, int priority) {
        return new ScheduledExecutor(new ScheduledThreadPoolExecutor(corePoolSize,
                NamedThreadFactory.numbered(name, priority)));
    }

    @Override
    public Cancelable schedule(Runnable job, long delay) {
        ScheduledFuture<?> future = executor.schedule(job, delay, TimeUnit.MILLISECONDS);
        return new ScheduledFutureHandle(future);
    }

    @Override
    public Cancelable scheduleAtFixedRate(Runnable job, long initialDelay, long period) {
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(job, initialDelay, period,
                TimeUnit.MILLISECONDS);
        return new ScheduledFutureHandle(future);
    }

    @Override
    public Cancelable scheduleWithFixedDelay(Runnable job, long initialDelay, long delay) {
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(job, initialDelay, delay,
                TimeUnit.MILLISECONDS);
        return new ScheduledFutureHandle(future);
    }

    @Override
    public void execute(Runnable job) {
        executor.execute(job);
    }

    @Override
    public void shutdown() {
        // shutdown stops new work, then the thread waits up to 5 seconds for the remaining tasks.
        // An interrupt during the wait forces shutdownNow and restores the thread's interrupt
        // flag. A plain timeout returns with tasks possibly still running.
        executor.shutdown();
        try {
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * mayInterruptIfRunning decides whether a job that is already running has its thread
     * interrupted.
     */
    static final class ScheduledFutureHandle implements Cancelable {
        private final ScheduledFuture<?> future;

        public ScheduledFutureHandle(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }
    }
}
