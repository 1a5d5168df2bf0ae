/*
 * Control panel that passes device and vehicle changes on to InfoServer clients. setState sends
 * PROPERTY_CHANGED only when isState accepts the pair. Type changes and removals first run the
 * inherited route notification, then send FINISH or START measurements for the entry's panel
 * interface. Each send is skipped when there is no InfoServer or it has no clients.
 */
package accessory;

import app.control.ControlInterface;
import app.railway.control.AbstractControlPanel;
import app.railway.control.BlockResolver;
import app.railway.control.DeviceEntry;
import app.railway.control.Valued;
import app.railway.control.VehicleType;
import app.adapter.MessageSubtype;

/**
 * Meldet Änderungen an die Clients des Info-Servers weiter
 */
public final class DelegatingListener extends AbstractControlPanel {

  public DelegatingListener(TaskHost intf) {
    super(intf);
  }

  @Override
  public void setState(VehicleType type, BlockResolver name) {
    if (isState(type, name)) {
      final InfoServer server = getInfoServer();
      if (server != null && server.hasClients()) {
        server.getClientManager().sendMeasurement(MessageSubtype.PROPERTY_CHANGED, type, name);
      }
    }
  }

  @Override
  public void onAdded(DeviceEntry entry) {
    stopRoute(entry);
  }

  @Override
  public void onValueChanged(DeviceEntry entry, float newVal, String sVal) {
    setText(entry, newVal, sVal);
  }

  @Override
  public void onTypeChanged(DeviceEntry entry, Valued attribute) {
    notifyRouteUpdate(entry, attribute);
    final InfoServer server = getInfoServer();
    if (server != null && server.hasClients()) {
      final ControlInterface intf = findPanel(entry);
      // The changed attribute travels as a one-element array payload.
      server.getClientManager().sendMeasurements(intf, entry, MessageSubtype.FINISH, 
          new Object[] {attribute});
    }
  }

  @Override
  public void onRemoved(DeviceEntry entry) {
    notifyRouteChanged(entry);
    final InfoServer server = getInfoServer();
    if (server != null && server.hasClients()) {
      final ControlInterface intf = findPanel(entry);
      server.getClientManager().sendMeasurements(intf, entry, MessageSubtype.START);
    }
  }

  @Override
  public void onUpdated(DeviceEntry telegram) {
    configure(telegram);
  }

}
