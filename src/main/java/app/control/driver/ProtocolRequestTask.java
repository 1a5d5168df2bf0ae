/*
 * A Runnable that, when run, calls cancelLocTimer on its Z21Controller owner.
 */
package app.control.driver;

class ProtocolRequestTask implements Runnable {

    final Z21Controller owner;

    ProtocolRequestTask(Z21Controller owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cancelLocTimer();
    }

}
