package app.layout.xml;

import app.railway.control.LayoutBlockManager;
import app.railway.control.TrackSignal;

class LaneLookup extends ItemRegistry<TrackSignal> {
    final LanesParser owner;
    final LayoutBlockManager laneSource;

    LaneLookup(LanesParser owner, LayoutBlockManager laneSink) {
        super();

        this.owner = owner;
        this.laneSource = laneSink;
    }

    @Override
    protected TrackSignal create(String laneName) {
        // A lane name not yet registered creates a new lane through the block manager.
        return laneSource.create(laneName, "");
    }
}
