/*
 * Runnable that, when run, applies a stored timed state to a Feedback queue through
 * setActiveStateLocked.
 */
package accessory;

import app.railway.control.TimedValue;

class DeferredDispatch implements Runnable {

    final Feedback  queue;
    final TimedValue request;

    DeferredDispatch(Feedback queue, TimedValue state) {
        this.queue = queue;
        this.request = state;
    }

    @Override
    public void run() {
        queue.setActiveStateLocked(request);
    }
}
