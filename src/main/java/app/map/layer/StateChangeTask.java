/*
 * Scheduled by BlockController with a delay; when run it inverts the stock's on flag as it stands
 * at that moment.
 */
package app.map.layer;

import app.railway.control.RollingStock;

final class StateChangeTask implements Runnable {
    final RollingStock stock;

    StateChangeTask(RollingStock stock) {
        this.stock = stock;
    }

    @Override
    public void run() {
        stock.setState(BlockController.toggledState(stock));
    }
}
