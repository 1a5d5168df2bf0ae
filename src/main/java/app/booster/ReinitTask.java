/*
 * Runnable that asks the booster manager to check its watchdog each time run is called.
 */
package app.booster;

class ReinitTask implements Runnable {

    final BoosterManager manager;

    ReinitTask(BoosterManager man) {
        super();
        manager = man;
    }

    @Override
    public void run() {
        manager.checkWatchdog();
    }

}
