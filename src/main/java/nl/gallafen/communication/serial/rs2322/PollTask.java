/*
 * Runnable whose every run calls pollBuffer on its connection; connect hands it to the
 * connection's CtsTimer.
 */
package nl.gallafen.communication.serial.rs2322;

class PollTask implements Runnable {

    final Rs232Connection port;

    PollTask(Rs232Connection port) {
        this.port = port;
    }

    @Override public void run() {
        port.pollBuffer();
    }
}
