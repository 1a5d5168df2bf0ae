package app.command.session;

import app.station.listeners.BaseLaneListener;
import app.rail.model.railway.LocomotiveSection;
import app.railway.control.TrackSectionFactory;

class LocListener extends BaseLaneListener {

    final LocSession owner;

    LocListener(LocSession owner) {
        this.owner = owner;
    }

    @Override
    public void sectionUpdated(TrackSectionFactory context, LocomotiveSection section) {
        owner.scheduleRead(section);
    }
}
