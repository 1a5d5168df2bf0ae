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
    public void onModelChanged(RailwayModel model) {
        manager.onModelChanged(model);
    }

    @Override
    public void onPropertyChanged(RailwayModel model, ControlInterface control, Property property, Object value) {
        manager.onPropertyChanged(control, property);
    }
}
