/*
 * Runnable scheduled by FeedbackDecoder's timer that passes each run to the owner's checkFeedback.
 */
package app.control.modules;

class FeedbackTask implements Runnable {
    final FeedbackDecoder owner;

    FeedbackTask(FeedbackDecoder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.checkFeedback();
    }
}
