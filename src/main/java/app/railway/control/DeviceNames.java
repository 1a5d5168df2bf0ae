package app.railway.control;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.InterfaceSlot;
import app.util.MapFactory;
import java.util.Collection;
import java.util.Map;

/** Station related utilities for easier access to items. */
public final class DeviceNames {

    /** @return the current interface the item is bound to. */
    public static ControlInterface getDevice (ControlItem item) {
        final InterfaceSlot slot = item.getTarget();
        // Null when the item is not bound to any interface slot.
        return slot != null ? slot.getInterface() : null;
    }

    /**
     * Provides a display name for the device.
     * @param device  the described device
     * @return device's human-readable name
     */
    public static String displayName (ControlInterface device) {
        if (device == null) {
            // Placeholder for a missing device.
            return "--";
        }
        String name = device.getDescription();
        // A non-empty alias always wins. The alias must not be null, since isEmpty is called on
        // it.
        if (!name.isEmpty()) {
            return name;
        }

        DeviceType type = device.getType();
        name = device.getName();
        // A name starting with the type prefix is treated as generated and shown as the type's
        // display name. Any other name is shown as is.
        return name.startsWith (type.getPrefix()) ? type.getDisplayName() : name;
   }

    /**
     * Prepares a name for the device based on its type and
     * makes it unique if there are more interfaces of the same type.
     * @param itemz  interfaces to name
     */
    public static void assignUniqueNames (Collection <ControlInterface> itemz) {
        // Maps each device type to the last number handed out for it.
        final Map<DeviceType,Integer> used = MapFactory.newHashMap();
        for (ControlInterface item: itemz) {
            // locate this type of interface
            final DeviceType type = item.getType();
            Integer  existing     = used.get (type);

            // make its name unique by adding a number if needed
            String name  = type.name(); // default name from the type
            int    number      = 1;
            if (existing != null) {
                // The first device of a type gets the bare name. Later ones get "~2", "~3"…,
                // because existing holds the previous number and number starts at 1. Existing
                // names are always overwritten.
                name += "~" + (number += existing);
            }
            item.setName (name);
            used.put (type, number);
        }
    }

}
