/*
 * Reacts only to a railway model being added, handing that model to the owning AccessoryManager2
 * so it can load its accessories.
 */
package accessory;

import app.railway.control.RailwayModel;
import app.station.listeners.BaseBlockListener;

/**
 * Forwards model events to its {@link AccessoryManager2}.
 */

class ForwardingListener2 extends BaseBlockListener {

    final AccessoryManager2 owner;

    ForwardingListener2(AccessoryManager2 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAdded(RailwayModel railway) {
        owner.loadAccessories(railway);
    }
}
