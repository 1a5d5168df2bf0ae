/*
 * ItemRegistry subclass for the routes an action list reads: its create hook asks the
 * AccessoryIndex for a new entry under each name not yet registered.
 */
package app.layout.xml;

import app.railway.control.AccessoryIndex;
import app.railway.control.Route;

/**
 * Registry of the actions read by an action list; an action named again refers to the one
 * already read, a new name creates an active action.
 */
class LookupParser extends ItemRegistry<Route> {

    final ActionListParser owner;
    final AccessoryIndex factory;

    LookupParser(ActionListParser owner, AccessoryIndex factory) {
        this.owner = owner;
        this.factory = factory;
    }

    @Override
    protected Route create(String name) {
        // New entries pass true as the last flag.
        return factory.newEntry(name, "", true);
    }
}
