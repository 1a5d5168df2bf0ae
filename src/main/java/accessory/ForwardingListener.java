/*
 * Passes block-listener callbacks on to ItemAddressControlManager: a model-wide change becomes a
 * refresh, and a block property change becomes onPropertyChanged with only the control and
 * property, not the new value.
 */
package accessory;

import app.railway.control.RailwayModel;
import app.control.ControlInterface;
import app.control.Property;
import app.station.listeners.BaseBlockListener;

class ForwardingListener extends BaseBlockListener {
    final ItemAddressControlManager manager;

    ForwardingListener(ItemAddressControlManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdded(RailwayModel model) {
        manager.refresh(model);
    }

    @Override
    public void onBlockPropertyChanged(RailwayModel model, ControlInterface control, Property property, Object value) {
        manager.onPropertyChanged(control, property);
    }
}
