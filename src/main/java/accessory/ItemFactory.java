/*
 * Address control manager for blocks. It creates one ActionQueue for each interface slot and keeps
 * the BoosterManager that created it.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.Block2;
import app.railway.control.ControlType;
import app.railway.control.Controller2;

class ItemFactory extends ItemAddressControlManager<Block2, ActionQueue> {

    @Override
    protected ActionQueue createControl(final InterfaceSlot interfaceSlot)  {
        return new ActionQueue(interfaceSlot);
    }

    ItemFactory(final BoosterManager owner, final ControlType type, final Controller2 controller) {
        super(type, controller);
        this.owner = owner;
    }

    final BoosterManager owner;

}
