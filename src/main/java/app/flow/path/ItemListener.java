/*
 * Forwards each reservation change on a watched controller to the owning PathItem, whose
 * onItemChanged decides whether to retry its blocked path.
 */
package app.flow.path;

import app.railway.control.Controller;
import app.railway.control.Reservation;
import app.station.listeners.BaseStationListener;

class ItemListener extends BaseStationListener {

    final PathItem owner;

    ItemListener(PathItem owner) {
        this.owner = owner;
    }

    @Override
    public void onReserved(Controller controller, Reservation info) {
        owner.onItemChanged(controller);
    }

}
