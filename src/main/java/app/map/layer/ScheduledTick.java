/*
 * TickScheduler hands this task to the dispatcher's executor, and when run it notifies the
 * dispatcher's tick listeners.
 */
package app.map.layer;

class ScheduledTick implements Runnable {
    final TickScheduler owner;
    
    ScheduledTick(TickScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dispatcher.notifyListeners();
    }
}
