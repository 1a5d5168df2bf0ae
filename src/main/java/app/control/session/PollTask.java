/*
 * Runnable that triggers one event-polling pass on the owning station each time it runs.
 */
package app.control.session;

class PollTask implements Runnable {
    final AbstractStation owner;

    PollTask(AbstractStation owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.runEventTask();
    }
}
