/*
 * Runnable that makes the booster manager poll its channels once for each call to run.
 */
package app.booster;

class RequestFeedbacksTask implements Runnable {

    final BoosterManager manager;

    RequestFeedbacksTask(BoosterManager man) {
        super();
        manager = man;
    }

    @Override
    public void run() {
        manager.pollChannels();
    }

}
