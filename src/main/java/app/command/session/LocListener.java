/*
 * Turns each locomotive attached to the locomotive store into a scheduled database write through
 * the owning session's scheduleRead.
 */
package app.command.session;

import app.station.listeners.BaseLaneListener;
import app.railway.control.Locomotive2;
import app.railway.control.TrackSectionFactory;

class LocListener extends BaseLaneListener {

    final LocSession owner;

    LocListener(LocSession owner) {
        this.owner = owner;
    }

    @Override
    public void onAttached(TrackSectionFactory context, Locomotive2 section) {
        owner.scheduleRead(section);
    }
}
