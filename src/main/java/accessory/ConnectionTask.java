/*
 * Runnable that applies a stop mode to the train on one segment, and only when that train is found
 * and moving.
 */
package accessory;

import app.railway.control.Segment;
import app.railway.control.TrainTarget;

class ConnectionTask implements Runnable {
    final ItemRegistry host;
    final Segment key;
    final StopMode request;

    ConnectionTask(ItemRegistry registry, Segment segment, StopMode sink) {
        host = registry;
        key = segment;
        request = sink;
    }

    @Override
    public void run() {
        TrainTarget target = host.getState().getTrainOnBlock(key);
        if ((target != null) && (target.isMoving())) {
            TrainState state = host.stateOf(key);
            state.setStates(request);
            // For a stop, it asks for a reset when the block at the train's location is not free,
            // releases the train, and then dispatches the request.
            if (request.isStop()) {
                if (!host.blockAt(target.getLocation()).isFree()) {
                    state.requestReset();
                }
                host.release(target);
            }
            host.dispatch(target, request);
        }
    }
}
