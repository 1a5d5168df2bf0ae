/*
 * Schedules a database write through the owning session's scheduleRead whenever a wagon is added
 * to the wagon store.
 */
package app.command.session;

import app.station.listeners.SessionAdapter;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;

class VehicleListener extends SessionAdapter {

    final LocSession owner;

    VehicleListener(LocSession owner) {
        this.owner = owner;
    }

    @Override
    public void wagonAdded(WagonManager context, Wagon section) {
        owner.scheduleRead(section);
    }
}
