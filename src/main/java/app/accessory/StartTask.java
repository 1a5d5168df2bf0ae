package app.accessory;

/**
 * A task that runs the watchdog check of the booster.
 */
class StartTask implements Runnable {

    StartTask(RektorBooster controller) {
        this.owner = controller;
    }

    final RektorBooster owner;

    @Override
    public void run() {
        // Delegates the watchdog check to the booster and holds no state.
        owner.checkWatchdog();
    }
}
