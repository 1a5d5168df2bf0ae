/*
 * Runs on the scheduler's timer but does not notify listeners itself; it passes a ScheduledTick to
 * the dispatcher's execute.
 */
package app.map.layer;

class TickScheduler implements Runnable {
    final TickDispatcher dispatcher;
    
    TickScheduler(TickDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.execute(new ScheduledTick(this));
    }
}
