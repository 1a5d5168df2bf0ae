package app.accessory.feedback;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.Reservation;
import app.railway.control.TaskHolder;
import app.station.listeners.BaseStationListener;

class WireStateVisitor extends BaseStationListener {
    /** The owning controller */
    final RelayController owner;
    /** The target for the {@link TaskHolder#applyState} callback. */
    final TaskHolder resultSink;
    /** The state to report back */
    final AccessoryState state;

    WireStateVisitor(RelayController sw, TaskHolder resultSink,
                     AccessoryState state) {
        this.owner = sw;
        this.resultSink = resultSink;
        this.state = state;
    }

    /**
     * Events are ignored while the active relay is still reserved. On the first one after its
     * release the listener removes itself before applying, so the state is applied once.
     */
    @Override
    public void onReserved(Controller ren, Reservation r) {
        if (ren.getReservation().isReserved()) {
            return;
        }
        ren.removeListener(this);
        resultSink.applyState(state);
    }
}
