/*
 * Station listener that passes removed controllers to the route state machine's onRelayChanged,
 * but only for TaskHolder instances. Disposal events are cast to Controller and handled as
 * removals.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Controller;
import app.railway.control.TaskHolder;
import app.station.listeners.BaseStationListener;

class TaskHolderListener extends BaseStationListener {
    final RouteStateMachine owner;

    TaskHolderListener(RouteStateMachine host) {
        super();
        owner = host;
    }

    @Override
    public void notifyDisposed(Attribute2 event) {
        onRemoved((Controller) event);
    }

    @Override
    public void onRemoved(Controller controller) {
        if (controller instanceof TaskHolder) {
            owner.onRelayChanged((TaskHolder) controller);
        }
    }
}
