/*
 * Runs a 100 ms repeating tick only while at least one listener is registered: the first add
 * starts it and removing the last one stops it. Each tick TickScheduler passes a ScheduledTick to
 * execute, which then calls notifyListeners, so listeners run wherever the executor runs tasks.
 */
package app.map.layer;

import app.drawing.TaskExecutor;
import app.railway.control.Cancelable;
import app.railway.control.Scheduler;
import app.util.DequeList;

public abstract class TickDispatcher implements TaskExecutor {
    private Cancelable scheduled;
    private final DequeList<TickListener> listeners = DequeList.empty();
    private final Runnable tickTask = new TickScheduler(this);
    
    private void startTicking() {
        // The null check makes a repeated start do nothing.
        if (scheduled == null) {
            scheduled = getScheduler().scheduleAtFixedRate(tickTask, 100L, 100L);
        }
    }
    
    private void stopTicking() {
        Cancelable task = scheduled;
        if (task != null) {
            task.cancel(false);
            // Clearing the handle lets the next first listener start ticking again.
            scheduled = null;
        }
    }

    protected abstract Scheduler getScheduler();

    public final void addListener(TickListener listener) {
        // Checked before the add, so ticking starts only when the first listener arrives.
        if (listeners.isEmpty()) {
            startTicking();
        }
        listeners.add(listener);
    }
    
    final void notifyListeners() {
        // All listeners of one tick get the same timestamp.
        long now = System.currentTimeMillis();
        for (TickListener l : listeners) {
            l.onTick(now);
        }
    }

    public final void removeListener(TickListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopTicking();
        }
    }

    /**
     * Stops ticking but keeps the listeners, so a later addListener does not restart ticking while
     * any remain.
     */
    public void close() {
        stopTicking();
    }
}
