/*
 * Forwards device-entry events to the current client connection as dispatcher messages, one
 * message subtype per kind of event. When getConnection returns null the add, value and update
 * events are dropped, not queued. Type changes and removals do not go to the client directly. They
 * go to the inherited notifyRouteUpdate and notifyRouteChanged instead.
 */
package accessory;

import app.adapter.MessageSubtype;
import app.railway.control.AbstractControlPanel;
import app.railway.control.BlockResolver;
import app.railway.control.DeviceEntry;
import app.railway.control.Valued;
import app.railway.control.VehicleType;

public final class ControllerAdapter extends AbstractControlPanel {

    @Override
    public void setState(final VehicleType type, final BlockResolver handler) {
        final ClientConnection client = getConnection();
        // No client connected: the state change is silently dropped.
        if (client != null) {
            client.getDispatcher().sendMeasurement(
                    MessageSubtype.SET_PROPERTY, type, handler
            );
        }
    }

    @Override
    public void onAdded(final DeviceEntry entry) {
        final ClientConnection client = getConnection();
        if (client != null) {
            // A newly added entry is sent with its panel, found by findPanel, under the STOP
            // subtype.
            client.getDispatcher().sendMeasurements(
                    findPanel(entry), entry, MessageSubtype.STOP
            );
        }
    }

    @Override
    public void onValueChanged(final DeviceEntry controller, final float value,
            final String description) {
        final ClientConnection client = getConnection();
        if (client != null) {
            // The numeric value and its description follow SET_INFO in the message arguments.
            client.getDispatcher().sendMeasurements(
                    findPanel(controller), controller, MessageSubtype.SET_INFO,
                    value, description
            );
        }
    }

    @Override
    public void onTypeChanged(final DeviceEntry entry, final Valued value) {
        // Type changes go to the inherited route update, not straight to the client.
        notifyRouteUpdate(entry, value);
    }

    @Override
    public void onRemoved(final DeviceEntry entry) {
        // Removal is reported as a route change, not as a client message.
        notifyRouteChanged(entry);
    }

    @Override
    public void onUpdated(final DeviceEntry entry) {
        final ClientConnection client = getConnection();
        if (client != null) {
            // Updated entries are resent under SET_CONFIG with their panel.
            client.getDispatcher().sendMeasurements(
                    findPanel(entry), entry, MessageSubtype.SET_CONFIG
            );
        }
    }

    public ControllerAdapter(final TaskHost locator) {
        super(locator);
    }

}
