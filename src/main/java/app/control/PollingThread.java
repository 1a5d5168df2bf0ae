package app.control;

/**
 * Thread that keeps calling the generator until it is interrupted.
 */
class PollingThread extends Thread {

    final MultiGenerator target;

    PollingThread(MultiGenerator recv, String deviceName) {
        super(deviceName);
        this.target = recv;
    }

    @Override
    public void run() {
        // There is no pause between calls, so generate must block or pace itself. The loop ends
        // only on interrupt.
        while (!isInterrupted()) {
            target.generate();
        }
    }
}
