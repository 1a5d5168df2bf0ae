package app.accessory;

/**
 * A task to update the channel listeners.
 */
class UpdateTask implements Runnable {

    final RektorBooster owner;

    UpdateTask(RektorBooster controller) {
        this.owner = controller;
    }

    @Override
    public void run() {
        // Delegates the channel check to the booster and holds no state.
        owner.checkChannels();
    }
}
