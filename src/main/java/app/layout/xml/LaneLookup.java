/*
 * Item registry whose create step builds a Target through the LayoutBlockManager, from the lane
 * name and an empty second argument; it also keeps its owning LanesParser.
 */
package app.layout.xml;

import app.railway.control.LayoutBlockManager;
import app.railway.control.Target;

class LaneLookup extends ItemRegistry<Target> {
    final LanesParser owner;
    final LayoutBlockManager laneSource;

    LaneLookup(LanesParser owner, LayoutBlockManager laneSink) {
        super();

        this.owner = owner;
        this.laneSource = laneSink;
    }

    @Override
    protected Target create(String laneName) {
        return laneSource.create(laneName, "");
    }
}
