/*
 * Converts queue drain events into owner status percentages, reporting -1 once the queue is empty.
 */
package app.control;

import app.queue.TaskQueueGroup;

class OwnerListener implements TaskQueueGroup.DrainListener {

    final AbstractDecoderController owner;
    final int total;

    OwnerListener(AbstractDecoderController owner, int total) {
        this.owner = owner;
        this.total = total;
    }

    @Override
    public void onEmpty() {
        owner.sendStatus(-1);
    }

    @Override
    public void onProgress(int rest) {
        // With total 8 and rest 2, the status is 100 - 200/8 = 75.
        owner.sendStatus(100 - rest * 100 / total);
    }

}
